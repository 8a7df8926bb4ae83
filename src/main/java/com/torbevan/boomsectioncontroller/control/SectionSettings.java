/*
 * Holds fifteen integer section parameters and converts them between formats. serialize and parse
 * use ';'-separated decimal text, so a serialized instance parses back to the same fields.
 * fillFrom reads a space-separated hex reply into an existing instance, changing only the fields
 * present. Fields start at -1 and keep that value while no input has supplied them.
 */
package com.torbevan.boomsectioncontroller.control;

public class SectionSettings {

    /**
     * -1 marks a field that no parse or fill has set.
     */
    public int sectionCount = -1;
    public int flowSensorRate = -1;
    public int invertMode = -1;
    public int dynamicFactor = -1;
    public int masterInvertMode = -1;
    public int invertRegulation = -1;
    public int maxPressure = -1;
    public int switchSectionMaster = -1;
    public int setting9 = -1;
    public int setting10 = -1;
    public int setting11 = -1;
    public int setting12 = -1;
    public int setting13 = -1;
    public int setting14 = -1;
    public int setting15 = -1;

    /**
     * Produces fifteen ';'-separated decimal fields, always in the order sectionCount..setting15.
     */
    public static String serialize(SectionSettings settings){
        return settings.sectionCount + ";" +
                settings.flowSensorRate + ";" +
                settings.invertMode + ";" +
                settings.dynamicFactor + ";" +
                settings.masterInvertMode + ";" +
                settings.invertRegulation + ";" +
                settings.maxPressure + ";" +
                settings.switchSectionMaster + ";" +
                settings.setting9 + ";" +
                settings.setting10 + ";" +
                settings.setting11 + ";" +
                settings.setting12 + ";" +
                settings.setting13 + ";" +
                settings.setting14 + ";" +
                settings.setting15;
    }

    public static SectionSettings parse(String s) {
        // split drops trailing empty fields, so "1;2;;" yields only two entries.
        String[] ss = s.split(";");
        SectionSettings settings = new SectionSettings();

        // Fewer than eleven fields give null instead of a partial object.
        if(ss.length<11)
            return null;

        // Integer.parseInt throws NumberFormatException on a field that is not a decimal integer.
        settings.sectionCount = Integer.parseInt(ss[0]);
        settings.flowSensorRate = Integer.parseInt(ss[1]);
        settings.invertMode = Integer.parseInt(ss[2]);
        settings.dynamicFactor = Integer.parseInt(ss[3]);
        settings.masterInvertMode = Integer.parseInt(ss[4]);
        settings.invertRegulation = Integer.parseInt(ss[5]);
        settings.maxPressure = Integer.parseInt(ss[6]);
        settings.switchSectionMaster = Integer.parseInt(ss[7]);
        settings.setting9 = Integer.parseInt(ss[8]);
        settings.setting10 = Integer.parseInt(ss[9]);
        settings.setting11 = Integer.parseInt(ss[10]);

        // Fields twelve to fifteen are optional and stay -1 when absent.
        if(ss.length>11)
            settings.setting12 = Integer.parseInt(ss[11]);
        if(ss.length>12)
            settings.setting13 = Integer.parseInt(ss[12]);
        if(ss.length>13)
            settings.setting14 = Integer.parseInt(ss[13]);
        if(ss.length>14)
            settings.setting15 = Integer.parseInt(ss[14]);

        return settings;
    }

    private int parseHex(String s) {
        try{
            // Tokens are trimmed and read as base 16, so "1F" becomes 31.
            return Integer.parseInt(s.trim(), 16);
        }
        catch (Exception ex){
            // An empty or non-hex token yields 0 instead of throwing, which includes empty tokens
            // left by doubled spaces.
            return 0;
        }
    }

    /**
     * Reads space-separated hex tokens into this instance. Only sectionCount..setting10 are required;
     * fields that are absent keep their previous values.
     */
    public SectionSettings fillFrom(String response) throws Exception {
        // Newlines are removed before splitting, so a reply ending in a line break does not leave
        // the break in the last token.
        String[] ss = response.replace("\n", "").split(" ");

        // A leading space yields an empty first token, so ten values need eleven tokens then.
        if(ss.length < (ss[0].length()==0 ? 11 : 10))
            throw new Exception("Message length is short.");

        // A leading space yields an empty first token; skip it
        int s = 0;
        if(ss[0].length()==0)
            s = 1;

        sectionCount = parseHex(ss[s+0]);
        flowSensorRate = parseHex(ss[s+1]);
        invertMode = parseHex(ss[s+2]);
        dynamicFactor = parseHex(ss[s+3]);
        masterInvertMode = parseHex(ss[s+4]);
        invertRegulation = parseHex(ss[s+5]);
        maxPressure = parseHex(ss[s+6]);
        switchSectionMaster = parseHex(ss[s+7]);
        setting9 = parseHex(ss[s+8]);
        setting10 = parseHex(ss[s+9]);

        // Each optional field is read only if its token exists, so a short reply leaves the later
        // fields unchanged.
        if(ss.length>10+s)
            setting11 = parseHex(ss[s+10]);
        if(ss.length>11+s)
            setting12 = parseHex(ss[s+11]);
        if(ss.length>12+s)
            setting13 = parseHex(ss[s+12]);
        if(ss.length>13+s)
            setting14 = parseHex(ss[s+13]);
        if(ss.length>14+s)
            setting15 = parseHex(ss[s+14]);

        return this;
    }
}

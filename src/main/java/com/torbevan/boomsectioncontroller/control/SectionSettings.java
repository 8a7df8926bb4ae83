package com.torbevan.boomsectioncontroller.control;

/**
 * Fifteen integer settings that default to -1, meaning not supplied.
 */
public class SectionSettings {

    public int setting1 = -1;
    public int setting2 = -1;
    public int setting3 = -1;
    public int setting4 = -1;
    public int setting5 = -1;
    public int setting6 = -1;
    public int setting7 = -1;
    public int setting8 = -1;
    public int setting9 = -1;
    public int setting10 = -1;
    public int setting11 = -1;
    public int setting12 = -1;
    public int setting13 = -1;
    public int setting14 = -1;
    public int setting15 = -1;

    /**
     * Produces fifteen ';'-separated decimal fields, always in the order setting1..setting15.
     */
    public static String serialize(SectionSettings settings){
        return settings.setting1 + ";" +
                settings.setting2 + ";" +
                settings.setting3 + ";" +
                settings.setting4 + ";" +
                settings.setting5 + ";" +
                settings.setting6 + ";" +
                settings.setting7 + ";" +
                settings.setting8 + ";" +
                settings.setting9 + ";" +
                settings.setting10 + ";" +
                settings.setting11 + ";" +
                settings.setting12 + ";" +
                settings.setting13 + ";" +
                settings.setting14 + ";" +
                settings.setting15;
    }

    /**
     * Needs at least 11 fields; setting12..setting15 are optional so shorter strings still load. A
     * non-numeric field throws NumberFormatException.
     */
    public static SectionSettings parse(String s) {
        String[] ss = s.split(";");
        SectionSettings settings = new SectionSettings();

        // Fewer than 11 fields returns null rather than a partly filled object.
        if(ss.length<11)
            return null;

        settings.setting1 = Integer.parseInt(ss[0]);
        settings.setting2 = Integer.parseInt(ss[1]);
        settings.setting3 = Integer.parseInt(ss[2]);
        settings.setting4 = Integer.parseInt(ss[3]);
        settings.setting5 = Integer.parseInt(ss[4]);
        settings.setting6 = Integer.parseInt(ss[5]);
        settings.setting7 = Integer.parseInt(ss[6]);
        settings.setting8 = Integer.parseInt(ss[7]);
        settings.setting9 = Integer.parseInt(ss[8]);
        settings.setting10 = Integer.parseInt(ss[9]);
        settings.setting11 = Integer.parseInt(ss[10]);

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

    /**
     * Unparseable or null tokens become 0 instead of failing the whole message.
     */
    private int parseHex(String s) {
        try{
            return Integer.parseInt(s.trim(), 16);
        }
        catch (Exception ex){
            return 0;
        }
    }

    /**
     * Reads space-separated hex tokens into this instance. Only setting1..setting10 are required;
     * fields that are absent keep their previous values.
     */
    public SectionSettings fillFrom(String response) throws Exception {
        String[] ss = response.replace("\n", "").split(" ");

        // A leading space yields an empty first token, so ten values need eleven tokens then.
        if(ss.length < (ss[0].length()==0 ? 11 : 10))
            throw new Exception("Message length is short.");

        // A leading space yields an empty first token; skip it
        int s = 0;
        if(ss[0].length()==0)
            s = 1;

        setting1 = parseHex(ss[s+0]);
        setting2 = parseHex(ss[s+1]);
        setting3 = parseHex(ss[s+2]);
        setting4 = parseHex(ss[s+3]);
        setting5 = parseHex(ss[s+4]);
        setting6 = parseHex(ss[s+5]);
        setting7 = parseHex(ss[s+6]);
        setting8 = parseHex(ss[s+7]);
        setting9 = parseHex(ss[s+8]);
        setting10 = parseHex(ss[s+9]);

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

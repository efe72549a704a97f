/*
 * Reads a group's texts from "/<name>_<language>.txt" as UTF-8 into a 256-slot array, with the
 * line index as the text id. It keeps the name so setLanguage can reload every loaded group.
 * getText gives "" for ids with no line and for groups not loaded.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

// The game's texts: group 0 is the file "/<name>_<language>.txt", one text a line, the line number its id.
public final class TextTable {

    public String language = "eng";
    public String[] names = new String[1];
    public String[][] texts = new String[1][];

    public final void load(int group, String name) {
        names[group] = name;
        String[] table = new String[256];
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + "_" + language + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer(256);
            int id = 0;
            int c;
            // Reading stops after 256 lines, and any later lines are ignored.
            while ((c = reader.read()) != -1 && id < table.length) {
                // "\r" is dropped, so "\r\n" ends a line the same as "\n".
                if (c == '\n') {
                    table[id++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line with no newline is still stored, while an empty last line leaves its
            // slot null.
            if (line.length() > 0 && id < table.length) {
                table[id] = line.toString();
            }
            reader.close();
        } catch (Exception e) {
        }
        // The table is stored even when reading failed, so ids the read did not reach give "".
        texts[group] = table;
    }

    // reloads what is loaded in the new language
    public final void setLanguage(String code) {
        language = code;
        for (int group = 0; group < names.length; group++) {
            if (names[group] != null) {
                load(group, names[group]);
            }
        }
    }

    public final String getText(int group, int id) {
        // A file of 3 lines makes getText(0, 5) return "", but an id above 255 throws.
        String s = texts[group] == null ? null : texts[group][id];
        return s == null ? "" : s;
    }

    public final void appendText(StringBuffer sb, int group, int id) {
        sb.append(getText(group, id));
    }
}

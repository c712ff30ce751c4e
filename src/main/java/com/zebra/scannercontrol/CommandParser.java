package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the in-XML of the opcode-in-XML calls:
 * {@code <inArgs><scannerID>1</scannerID><cmdArgs>...</cmdArgs></inArgs>}, where cmdArgs holds either
 * {@code <arg-xml><attrib_list>...</attrib_list></arg-xml>} or plain arguments ({@code <arg-int>},
 * {@code <arg-string>}, {@code <arg-bool>}).
 */
class CommandParser {

    private static final Pattern ATTRIB_LIST = Pattern.compile("<attrib_list>(.*?)</attrib_list>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("<attribute>(.*?)</attribute>", Pattern.DOTALL);
    private static final Pattern ARG = Pattern.compile("<(arg-(?:int|string|bool))>(.*?)</\\1>", Pattern.DOTALL);

    /**
     * Adds one field (id only) for each id of a comma-separated attrib_list.
     */
    static void parseItems(String xml, ArrayList items) {
        Matcher m = ATTRIB_LIST.matcher(xml);
        if (m.find()) {
            for (String id : m.group(1).split(",")) {
                if (id.trim().length() > 0) {
                    items.add(new DataField(Integer.parseInt(id.trim()), '\0', null, (byte) 0));
                }
            }
        }
    }

    /**
     * Adds one field for each {@code <attribute><id/><datatype/><value/></attribute>}; the value stays text.
     */
    static void parseDataFields(String xml, ArrayList<DataField> fields) {
        Matcher m = ATTRIBUTE.matcher(xml);
        while (m.find()) {
            String attribute = m.group(1);
            int id = Integer.parseInt(tag(attribute, "id").trim());
            String type = tag(attribute, "datatype");
            fields.add(new DataField(id, type == null || type.isEmpty() ? 'S' : type.trim().charAt(0), tag(attribute, "value"), (byte) 0));
        }
    }

    /**
     * Adds one field for each plain argument, in order; the field's id is its position.
     */
    static void parseValues(String xml, ArrayList fields) {
        ArrayList<String> values = parseToList(xml);
        for (int i = 0; i < values.size(); i++) {
            fields.add(new DataField(i, 'S', values.get(i), (byte) 0));
        }
    }

    /**
     * The text of the plain arguments, in order.
     */
    static ArrayList<String> parseToList(String xml) {
        ArrayList<String> values = new ArrayList<>();
        Matcher m = ARG.matcher(xml);
        while (m.find()) {
            values.add(m.group(2).trim());
        }
        return values;
    }

    /**
     * The text inside the first {@code <name>} element, or null.
     */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}

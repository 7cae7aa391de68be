package io.github.zenlelia.terminus3270.utils;

public class Utils {

    /**
     * Envolve o texto em uma moldura de caracteres Unicode.
     *
     * @param text o texto a ser enquadrado
     * @return o texto enquadrado
     */
    public static String frameText(String text) {
        // Null is framed like empty text: an empty box two spaces wide.
        if (text == null) text = "";
        // Tabs are expanded before measuring so padding matches what is printed. Limit -1 keeps
        // trailing empty lines.
        String[] lines = text.replace("\t", "    ").split("\\R", -1);
        int width = 0;
        for (String line : lines) { width = Math.max(width, line.length()); }
        // Adds two for the padding spaces. For example, a widest line of 5 gives 7 dashes.
        String horizontalBorder = "\u2500".repeat(width + 2);
        StringBuilder framed = new StringBuilder();
        framed.append('\u250C').append(horizontalBorder).append('\u2510').append('\n');
        for (String line : lines) {
            framed.append("\u2502 ").append(line)
                    .append(" ".repeat(width - line.length()))
                    .append(" \u2502").append('\n');
        }
        framed.append('\u2514').append(horizontalBorder).append('\u2518');
        return framed.toString();
    }
}

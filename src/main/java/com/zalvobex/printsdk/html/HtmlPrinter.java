/*
 * Turns an HTML string into printer bytes. It parses with HtmlParser, returns null if parsing
 * gives null, and otherwise returns the bean's bytes for the given mode and printer model.
 */
package com.zalvobex.printsdk.html;

public class HtmlPrinter {

    public static byte[] render(String html, int mode, String printModel) {
        HtmlBean htmlBean = HtmlParser.parse(html);
        if (htmlBean == null) {
            return null;
        }
        return  htmlBean.toBytes(mode,printModel);
    }
}

package com.torrotix.commons.web.proxy;

/**
 * One header line of a {@link ProxyResponse}: its name and value.
 */
public class ProxyResponseHeader {

    /**
     * Stored as given, with no null check.
     */
    private final String name;
    private final String value;


    /**
     * @param name the header name
     * @param value the header value
     */
    public ProxyResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }


    /**
     * @return the header name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the header value
     */
    public String getValue() {
        return value;
    }

}

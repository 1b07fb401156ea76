package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DependencyConflictStrategy.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="DependencyConflictStrategy">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="FAIL"/>
 *     &lt;enumeration value="FAVOR_NEW"/>
 *     &lt;enumeration value="FAVOR_OLD"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "DependencyConflictStrategy")
@XmlEnum
public enum DependencyConflictStrategy {

    FAIL,
    FAVOR_NEW,
    FAVOR_OLD;

    /**
     * The XML value is the constant name itself. Renaming a constant changes which token is
     * written and accepted.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive. An unknown value throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static DependencyConflictStrategy fromValue(String v) {
        return valueOf(v);
    }

}

/**
 * Places every element of this package in one XML namespace, and requires child elements to carry
 * that namespace too.
 */
@XmlSchema(namespace = "http://www.torrotix.com/schema/ubuild/cs/project-dependencies/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

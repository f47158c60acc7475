/*
 * Serializable holder for a single town name.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;

public class Town implements Serializable {
	public String name;
}

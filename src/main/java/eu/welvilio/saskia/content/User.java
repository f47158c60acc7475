/*
 * Serializable holder for one user's id, name and email address.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;

public class User implements Serializable {
    public int id;
    public String name;
    public String email;
}

/*
 * Serializable holder for one shopping list, with its owner, sharing flags, token value and
 * products.
 */
package eu.welvilio.saskia.content;

import java.io.Serializable;
import java.util.List;

public class Zerrenda implements Serializable {
    public int id;
    public String name;
    public String ownerName;
    public boolean isMine;
    public boolean isShared;
    public int token;
    public List<Produktua> produktuak;
}

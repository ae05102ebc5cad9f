// Stand-in for the store billing client's inventory (util.iab); not the real library.
package tap.unclege.autoclick.autotap.util.iab;

import java.util.HashSet;
import java.util.Set;

/**
 * The products owned when the inventory was queried.
 */
public class Inventory {
    final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = new HashSet<String>(ownedSkus);
    }
}

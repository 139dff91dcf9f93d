/*
 * Holds included and excluded IPv4 ranges and turns them into a route list. getRoutes takes each
 * included range and recursively halves it wherever an excluded range lies inside. It keeps halves
 * that touch no excluded range and drops those that an excluded range covers. The result covers
 * exactly the included space less the excluded space, with the lower half always emitted first.
 */
package unnamed;

import java.util.Vector;

/** IPv4 ranges to route through the VPN (included) or around it (excluded). */
public class NetworkSpace {
    public Vector<Entry> entries = new Vector<>();

    public static class Entry {
        public final CidrAddress<?> address;
        public final int prefixLength;
        public final boolean included;

        public Entry(CidrAddress<?> address, boolean included) {
            this.address = address;
            this.prefixLength = address.prefixLength;
            this.included = included;
        }

        public String getAddress() {
            long ip = address.network;
            return (ip >> 24 & 255) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255);
        }

        public boolean contains(Entry other) {
            int shift = 32 - prefixLength;
            // With shift = 32 - prefixLength, equal high bits mean the same network; prefix 0
            // gives shift 32, which zeroes any 32-bit value, so a /0 contains everything.
            return other.prefixLength >= prefixLength && other.address.network >> shift == address.network >> shift;
        }
    }

    /** The routes that cover every included range less every excluded one. */
    public Vector<Entry> getRoutes() {
        Vector<Entry> routes = new Vector<>();
        Vector<Entry> excluded = getEntries(true);
        for (Entry entry : getEntries(false))
            addLessExcluded(entry, excluded, routes);
        return routes;
    }

    private static void addLessExcluded(Entry range, Vector<Entry> excludedEntries, Vector<Entry> routes) {
        boolean overlaps = false;
        for (Entry excluded : excludedEntries) {
            // The covered check comes first, so a /32 that overlaps an excluded /32 returns here,
            // and the split below never goes past prefix 32.
            if (excluded.contains(range))
                return;
            overlaps |= range.contains(excluded);
        }
        if (!overlaps) {
            routes.add(range);
            return;
        }
        int prefix = range.prefixLength + 1;
        long half = 1L << (32 - prefix);
        addLessExcluded(new Entry(new CidrAddress<>(range.address.network, prefix), true), excludedEntries, routes);
        addLessExcluded(new Entry(new CidrAddress<>(range.address.network + half, prefix), true), excludedEntries, routes);
    }

    /** The excluded entries, or with false the included ones. */
    public Vector<Entry> getEntries(boolean excluded) {
        Vector<Entry> result = new Vector<>();
        for (Entry entry : entries)
            if (entry.included != excluded)
                result.add(entry);
        return result;
    }
}

/*
 * Parses a dotted IPv4 address into a 32-bit number held in a long and masks it down to its
 * network; the long constructor takes an already masked network as is.
 */
package unnamed;

/** An IPv4 range: the address, as a number, with the bits past the prefix cleared. */
public class CidrAddress<T> {
    public final long network;
    public final int prefixLength;

    public CidrAddress(String ip, int prefixLength) {
        long value = 0;
        String[] parts = ip.split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("not an IPv4 address: " + ip);
        for (String part : parts)
            value = value << 8 | Integer.parseInt(part);
        this.prefixLength = prefixLength;
        network = value & ~((1L << (32 - prefixLength)) - 1) & 0xffffffffL;
    }

    public CidrAddress(long network, int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }
}

package unnamed;

/** The VPN interface's private address on subnet 10.0.{number}.0/24, and the router's address on it. */
public class VirtualAddress {
    public String address;
    private final String subnet;

    public VirtualAddress(int number) {
        subnet = "10.0." + number + ".";
        address = subnet + "1";
    }

    public int getPrefixLength() {
        return 24;
    }

    public String getRouterAddress() {
        return subnet + "2";
    }
}

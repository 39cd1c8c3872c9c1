/*
 * Converts one value per apply call for mapping steps, branching on the kind fixed at
 * construction. The cast in each branch throws ClassCastException if the input is not the type
 * that branch expects.
 */
package app.wireguard.functional;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * {@link Function} used in WireGuard config pipelines: kind 0 maps an {@link InetAddress} to
 * {@link InetAddress#getHostAddress()}, any other kind maps an {@link InetEndpoint} to {@link
 * InetEndpoint#getResolved()}.
 */
public final class EndpointAddressMapper implements Function {
    public final int kind;

    public EndpointAddressMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object in) {
        switch (kind) {
            case 0:
                return ((InetAddress) in).getHostAddress();
            default:
                // Every kind other than 0 takes this branch, so kinds 1, 7 or -1 all resolve an
                // endpoint.
                return ((InetEndpoint) in).getResolved();
        }
    }
}

/*
 * Hands one config value and a shared StringBuilder to a static writer on Interface or Peer each
 * time accept is called, picking the writer by the kind given at construction. Several instances
 * can hold the same builder, so the order of their accept calls is the order the writers receive
 * it. Each branch casts the input to the type its writer takes: Integer for kinds 0 to 3, 6 and 9,
 * InetEndpoint for kinds 4, 5 and 8, and Key for kind 7 and every other kind.
 */
package app.wireguard.functional;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

/**
 * {@link Consumer} that hands a config value and the target {@link StringBuilder} to one of the
 * {@link Interface} or {@link Peer} writers, chosen by kind.
 */
public final class ConfigLineWriter implements Consumer {
    public final int kind;
    /**
     * Stored by reference and passed as is to every writer, so whatever the writers do to it
     * happens to the caller's own instance.
     */
    public final StringBuilder builder;

    public ConfigLineWriter(StringBuilder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public void accept(Object in) {
        switch (kind) {
            case 0:
                Interface.a(builder, (Integer) in);
                return;
            case 1:
                Interface.d(builder, (Integer) in);
                return;
            case 2:
                Interface.e(builder, (Integer) in);
                return;
            case 3:
                Interface.b(builder, (Integer) in);
                return;
            case 4:
                Peer.h(builder, (InetEndpoint) in);
                return;
            case 5:
                Peer.a(builder, (InetEndpoint) in);
                return;
            case 6:
                Peer.d(builder, (Integer) in);
                return;
            case 7:
                Peer.b(builder, (Key) in);
                return;
            case 8:
                Peer.e(builder, (InetEndpoint) in);
                return;
            case 9:
                Peer.g(builder, (Integer) in);
                return;
            // Kinds 10 and above and all negative kinds land here and treat the input as a Key.
            default:
                Peer.c(builder, (Key) in);
                return;
        }
    }
}

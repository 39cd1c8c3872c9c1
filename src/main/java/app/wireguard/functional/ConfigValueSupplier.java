/*
 * Defers producing a config value until get is called, choosing by kind between a static parser on
 * Interface, one on Peer, or a conversion of a Kotlin Sequence. The source is held as Object and
 * cast only inside get, so a mismatched source fails when get runs, not at construction.
 */
package app.wireguard.functional;

import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.util.function.Supplier;

import kotlin.sequences.Sequence;
import kotlin.streams.jdk8.StreamsKt;

/** {@link Supplier} that produces a value from the given source, chosen by kind. */
public final class ConfigValueSupplier implements Supplier {
    public final int kind;
    public final Object source;

    public ConfigValueSupplier(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                return Interface.c((CharSequence) source);
            case 1:
                return Peer.f((CharSequence) source);
            default:
                // Every kind other than 0 and 1 treats the source as a Kotlin Sequence.
                return StreamsKt.a((Sequence) source);
        }
    }
}

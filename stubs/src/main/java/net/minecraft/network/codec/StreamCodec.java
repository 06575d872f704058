// Stand-in for the game's StreamCodec (Minecraft is not served by any registry): writes a value to
// a buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    @FunctionalInterface
    interface StreamDecoder<B, V> {
        V decode(B buffer);
    }

    @FunctionalInterface
    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buffer);
    }

    /** Writes nothing and always reads back the one given value. */
    static <B, V> StreamCodec<B, V> unit(V value) {
        return new StreamCodec<>() {
            public V decode(B buffer) {
                return value;
            }

            public void encode(B buffer, V written) {
                if (!written.equals(value)) {
                    throw new IllegalStateException("Can't encode '" + written + "', expected '" + value + "'");
                }
            }
        };
    }

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }
        };
    }
}

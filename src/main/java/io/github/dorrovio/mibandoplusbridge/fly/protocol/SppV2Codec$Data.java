package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import androidx.compose.runtime.composer.gapbuffer.changelist.Operations;

public final class SppV2Codec$Data {
    public Object payload;
    
    public int opcode;
    public int channel;

    public int flags;

    /**
     * Returns the number contained in the given index.
     *
     * @param index position of the number to return
     * @return the number at the given index
     *
     * @throws IndexOutOfBoundsException thrown if the index is not correct
     */
    public int getInt(int index) {
        // channel is the base offset, so channel 3 with index 2 reads intArgs[5]. payload must be
        // an Operations, or the cast throws.
        return ((Operations) payload).intArgs[channel + index];
    }

    /**
     * Returns the object contained in the given index.
     *
     * @param index position of the object to return
     * @return the object at the given index
     *
     * @throws IndexOutOfBoundsException thrown if the index is not correct
     */
    public Object getObject(int index) {
        // opcode is the base offset into objectArgs.
        return ((Operations) payload).objectArgs[opcode + index];
    }

    /**
     * payload must be a byte[] here. A copy is returned, so caller edits never reach the stored
     * array.
     */
    public byte[] payload() {
        return ((byte[]) payload).clone();
    }
}

package app.flow.slots

/**
 * Shared flows keep a rotating array of [AbstractSharedFlowSlot].
 * When a new collector arrives, it linearly searches for a free slot.
 * When the collection ends the slot is surrendered for future collectors.
 */
abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    /**
     * Guarded by [this].
     */
    private var slots: Array<S?>? = null // allocated when needed

    /**
     * Number of allocated (!free) slots.
     * Guarded by [this].
     */
    private var slotsInUse: Int = 0

    /**
     * Next slot to check when searching for free slot.
     */
    private var nextSlot: Int = 0

    protected abstract fun createSlotArray(size: Int): Array<S?>
    protected abstract fun createSlot(): S

    protected fun getSlots(): Array<S?>? = slots

    @Suppress("UNCHECKED_CAST")
    protected fun acquireSlot(): S = synchronized(this) {
        // The array is created lazily with two entries on first acquire, so flows that never get a
        // collector allocate nothing.
        var currentSlots = slots ?: createSlotArray(2).also { slots = it }
        if (slotsInUse >= currentSlots.size) {
            // Doubling when every slot is in use guarantees the search loop below finds a free
            // slot and terminates; e.g. 2 busy slots grow the array to 4.
            currentSlots = currentSlots.copyOf(currentSlots.size * 2).also { slots = it }
        }

        var index = nextSlot
        var slot: S
        do {
            // Empty array cells are filled with fresh slots on demand, so the array may hold nulls
            // past the last used index.
            slot = currentSlots[index] ?: createSlot().also { currentSlots[index] = it }
            index++
            if (index >= currentSlots.size) index = 0
        } while (!(slot as AbstractSharedFlowSlot<Any>).allocateLocked(this))
        // Resuming the next search after the slot just taken spreads collectors around the array
        // instead of rescanning from zero.
        nextSlot = index
        slotsInUse++
        slot
    }

    @Suppress("UNCHECKED_CAST")
    protected fun releaseSlot(slot: S) {
        // Continuations returned by freeLocked are resumed outside the lock, so resumed code
        // cannot run while this monitor is held.
        val freed = synchronized(this) {
            slotsInUse--
            if (slotsInUse == 0) {
                // With no collectors left, searching restarts at index 0.
                nextSlot = 0
            }
            (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        for (freedSlot in freed) {
            if (freedSlot != null) freedSlot.resumeWith(Result.success(Unit))
        }
    }

}

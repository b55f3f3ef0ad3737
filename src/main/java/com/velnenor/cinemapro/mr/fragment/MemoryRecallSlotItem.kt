/*
 * Holds one saved slot's data with its display name and saved-time text, and lets Android pass it
 * between components as a Parcelable. writeToParcel writes the three fields in a fixed order and
 * the Parcel constructor reads them back in that same order, so any field change must update both
 * sides together.
 */
package com.velnenor.cinemapro.mr.fragment

import android.os.Parcel
import android.os.Parcelable
import com.velnenor.cinemapro.mr.setting.SlotItem
import java.io.Serializable

/**
 * This class has slot item data.
 *
 * @property slotItem slot item data.
 * @property slotName slot name.
 * @property savedTime saved time.
 */
data class MemoryRecallSlotItem(
    val slotItem: SlotItem?,
    val slotName: String,
    val savedTime: String
) : Parcelable {

    /**
     * Text for TalkBack accessibility.
     */
    val textForAccessibility: String
        get() = "$slotName, $savedTime"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeSerializable(slotItem)
            writeString(slotName)
            writeString(savedTime)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * A null string read from the parcel becomes an empty string, so slotName and savedTime are
     * never null after unparcelling.
     */
    constructor(parcel: Parcel) : this(
        slotItem = parcel.readSerializable<SlotItem>(),
        slotName = parcel.readString().orEmpty(),
        savedTime = parcel.readString().orEmpty()
    )

    companion object CREATOR : Parcelable.Creator<MemoryRecallSlotItem> {
        override fun createFromParcel(parcel: Parcel): MemoryRecallSlotItem = MemoryRecallSlotItem(parcel)

        override fun newArray(size: Int): Array<MemoryRecallSlotItem?> = arrayOfNulls(size)

        // Passes the expected class to the platform reader so the result comes back typed as T
        // without an unchecked cast.
        private inline fun <reified T : Serializable> Parcel.readSerializable(): T? = readSerializable(null, T::class.java)
    }
}

/*
 * Holds a flag, a title, content text, a close permission and a url, and flattens them into an
 * Android Parcel by hand. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order. Each nullable Boolean is stored as a presence int followed, only when present, by a value
 * int.
 */
package cards.baranka.data

import android.os.Parcel
import android.os.Parcelable

data class UpgradeModel(
        val isActive: Boolean?,
        val title: String?,
        val content: String?,
        val allowClose: Boolean?,
        val url: String?,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null Boolean takes one int (0), while a non-null one takes two: true writes 1 then 1,
        // and false writes 1 then 0.
        if (isActive != null) {
            parcel.writeInt(1) //Отправляем флаг на то что значение не null
            parcel.writeInt(if (isActive) 1 else 0)
        }
        else
            parcel.writeInt(0)

        parcel.writeString(title)
        parcel.writeString(content)
        if (allowClose != null) {
            parcel.writeInt(1) //Отправляем флаг на то что значение не null
            parcel.writeInt(if (allowClose) 1 else 0)
        }
        else
            parcel.writeInt(0)

        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UpgradeModel> {
        /**
         * Reads fields in the same order they were written, and the presence int decides whether a
         * second int is read. Changing one side alone shifts every later field.
         */
        override fun createFromParcel(parcel: Parcel): UpgradeModel {
            return UpgradeModel(
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readString()
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<UpgradeModel?> {
            return arrayOfNulls(size)
        }
    }

}

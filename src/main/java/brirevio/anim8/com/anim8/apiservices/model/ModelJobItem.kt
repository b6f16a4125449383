/*
 * Holds one job line item as received from the API and lets it travel between Android components
 * as a Parcelable. Gson fills the properties from the JSON keys named in each SerializedName, so
 * every value, including quantities, rates and timestamps, arrives as a nullable String with no
 * parsing. The parcel constructor and writeToParcel must handle the same properties in the same
 * order, because a Parcel carries no field names. The CREATOR companion is what the platform uses
 * to rebuild instances through that constructor.
 */
package brirevio.anim8.com.anim8.apiservices.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor leaves every property null, which lets Gson create an instance and
 * then assign fields; the parcel constructor builds on it when restoring.
 */
class ModelJobItem() : Parcelable{
    /**
     * Each key here must match the server's JSON name exactly; a property whose key is absent from
     * the response stays null.
     */
    @SerializedName("id")
    var id:String? = null
    @SerializedName("mas_id")
    var mas_id:String? = null
    @SerializedName("product_id")
    var product_id:String? = null
    @SerializedName("type")
    var type:String? = null
    @SerializedName("length")
    var length:String? = null
    @SerializedName("breath")
    var breath:String? = null
    @SerializedName("units")
    var units:String? = null
    @SerializedName("format")
    var format:String? = null
    @SerializedName("print_type")
    var print_type:String? = null
    @SerializedName("material")
    var material:String? = null
    @SerializedName("laminate")
    var laminate:String? = null
    @SerializedName("mounts")
    var mounts:String? = null
    @SerializedName("qty")
    var qty:String? = null
    @SerializedName("printed_qty")
    var printed_qty:String? = null
    @SerializedName("finishing_qty")
    var finishing_qty:String? = null
    @SerializedName("printer")
    var printer:String? = null
    @SerializedName("sqft_rate")
    var sqft_rate:String? = null
    @SerializedName("unit_price")
    var unit_price:String? = null
    @SerializedName("rate")
    var rate:String? = null
    @SerializedName("amount")
    var amount:String? = null
    @SerializedName("descr")
    var descr:String? = null
    @SerializedName("thumb")
    var thumb:String? = null
    @SerializedName("image")
    var image:String? = null
    @SerializedName("file_path")
    var file_path:String? = null
    @SerializedName("modified")
    var modified:String? = null
    @SerializedName("status")
    var status:String? = null
    @SerializedName("finishing_status")
    var finishing_status:String? = null
    @SerializedName("print_saved")
    var print_saved:String? = null
    @SerializedName("est_print_start")
    var est_print_start:String? = null
    @SerializedName("est_print_complete")
    var est_print_complete:String? = null
    @SerializedName("print_done")
    var print_done:String? = null
    @SerializedName("est_finishing_ts")
    var est_finishing_ts:String? = null
    @SerializedName("finishing_ts")
    var finishing_ts:String? = null
    @SerializedName("finishing_bin")
    var finishing_bin:String? = null
    @SerializedName("bin_ts")
    var bin_ts:String? = null
    @SerializedName("prod_complete")
    var prod_complete:String? = null
    @SerializedName("stage")
    var stage:String? = null

    /**
     * Reads the values back strictly in the order writeToParcel wrote them, one readString per
     * property; adding, removing or swapping a line on only one side shifts every later value into
     * the wrong property. Nulls that were written come back as null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        mas_id = parcel.readString()
        product_id = parcel.readString()
        type = parcel.readString()
        length = parcel.readString()
        breath = parcel.readString()
        units = parcel.readString()
        format = parcel.readString()
        print_type = parcel.readString()
        material = parcel.readString()
        laminate = parcel.readString()
        mounts = parcel.readString()
        qty = parcel.readString()
        printed_qty = parcel.readString()
        finishing_qty = parcel.readString()
        printer = parcel.readString()
        sqft_rate = parcel.readString()
        unit_price = parcel.readString()
        rate = parcel.readString()
        amount = parcel.readString()
        descr = parcel.readString()
        thumb = parcel.readString()
        image = parcel.readString()
        file_path = parcel.readString()
        modified = parcel.readString()
        status = parcel.readString()
        finishing_status = parcel.readString()
        print_saved = parcel.readString()
        est_print_start = parcel.readString()
        est_print_complete = parcel.readString()
        print_done = parcel.readString()
        est_finishing_ts = parcel.readString()
        finishing_ts = parcel.readString()
        finishing_bin = parcel.readString()
        bin_ts = parcel.readString()
        prod_complete = parcel.readString()
        stage = parcel.readString()
    }

    /**
     * Writes all 37 properties as strings in declaration order, and this order is the format the
     * parcel constructor relies on. The flags argument is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(mas_id)
        parcel.writeString(product_id)
        parcel.writeString(type)
        parcel.writeString(length)
        parcel.writeString(breath)
        parcel.writeString(units)
        parcel.writeString(format)
        parcel.writeString(print_type)
        parcel.writeString(material)
        parcel.writeString(laminate)
        parcel.writeString(mounts)
        parcel.writeString(qty)
        parcel.writeString(printed_qty)
        parcel.writeString(finishing_qty)
        parcel.writeString(printer)
        parcel.writeString(sqft_rate)
        parcel.writeString(unit_price)
        parcel.writeString(rate)
        parcel.writeString(amount)
        parcel.writeString(descr)
        parcel.writeString(thumb)
        parcel.writeString(image)
        parcel.writeString(file_path)
        parcel.writeString(modified)
        parcel.writeString(status)
        parcel.writeString(finishing_status)
        parcel.writeString(print_saved)
        parcel.writeString(est_print_start)
        parcel.writeString(est_print_complete)
        parcel.writeString(print_done)
        parcel.writeString(est_finishing_ts)
        parcel.writeString(finishing_ts)
        parcel.writeString(finishing_bin)
        parcel.writeString(bin_ts)
        parcel.writeString(prod_complete)
        parcel.writeString(stage)
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
     * unparcel this class, for example when it is read back from an Intent extra or a Bundle.
     */
    companion object CREATOR : Parcelable.Creator<ModelJobItem> {
        override fun createFromParcel(parcel: Parcel): ModelJobItem {
            return ModelJobItem(parcel)
        }

        /**
         * Returns an array of the requested size whose slots all start as null, used when a typed
         * array of this class is unparcelled.
         */
        override fun newArray(size: Int): Array<ModelJobItem?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds one job record as Gson fills it from JSON, and lets Android pass that record between
 * components as a Parcelable. Each JSON-backed field is a nullable String mapped by its
 * @SerializedName key, so money and date values stay as text. Two extra fields, selectedItem and
 * subItems, carry no annotation. The parcel constructor and writeToParcel move every field in one
 * fixed order, so a field added to one of them must go into the other at the same position.
 * Otherwise every value read after it shifts.
 */
package brirevio.anim8.com.anim8.apiservices.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor lets Gson create an instance with all fields null or zero, and the
 * parcel constructor delegates to it before overwriting each field.
 */
class ModelJobData() : Parcelable {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("client_id")
    var client_id: String? = null

    @SerializedName("designer_name")
    var designer_name : String? = null

    @SerializedName("designer_photo")
    var designer_photo : String? = null

    @SerializedName("contact_id")
    var contact_id: String? = null

    @SerializedName("client_name")
    var client_name: String? = null

    @SerializedName("client_company")
    var client_company: String? = null

    @SerializedName("contact_tel")
    var contact_tel: String? = null

    @SerializedName("assigned_to")
    var assigned_to : String? = null

    @SerializedName("assigned_to_id")
    var assigned_to_id : String? = null

    @SerializedName("assigned_to_name")
    var assigned_to_name : String? = null

    @SerializedName("job_date")
    var job_date : String? = null

    @SerializedName("due_date")
    var due_date : String? = null

    @SerializedName("due_time")
    var due_time : String? = null

    @SerializedName("notes")
    var notes : String? = null

    @SerializedName("thumb")
    var thumb : String? = null

    @SerializedName("image")
    var image : String? = null

    @SerializedName("file_path")
    var file_path: String? = null

    @SerializedName("invoicing")
    var invoicing: String? = null

    @SerializedName("invoice_no")
    var invoice_no: String? = null

    @SerializedName("payment_status")
    var payment_status: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("payment_total")
    var payment_total: String? = null

    @SerializedName("sub_total")
    var sub_total: String? = null

    @SerializedName("vat")
    var vat: String? = null

    @SerializedName("total")
    var total: String? = null

    @SerializedName("balance")
    var balance: String? = null

    @SerializedName("cash_invoice_no")
    var cash_invoice_no: String? = null

    @SerializedName("collection_ts")
    var collection_ts: String? = null

    @SerializedName("collected")
    var collected: String? = null

    @SerializedName("delivery_status")
    var delivery_status: String? = null

    /**
     * Starts at 0 and is not tied to any JSON key, yet it still crosses the parcel as an int after
     * the string fields.
     */
    var selectedItem: Int = 0
    /**
     * Nested items of this job; the value null is kept as null through the parcel.
     */
    var subItems: List<ModelJobItem>? = null

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: 31 strings first, then the
     * int, then the typed list. readString returns null wherever null was written.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        client_id = parcel.readString()
        designer_name = parcel.readString()
        designer_photo = parcel.readString()
        contact_id = parcel.readString()
        client_name = parcel.readString()
        client_company = parcel.readString()
        contact_tel = parcel.readString()
        assigned_to = parcel.readString()
        assigned_to_id = parcel.readString()
        assigned_to_name = parcel.readString()
        job_date = parcel.readString()
        due_date = parcel.readString()
        due_time = parcel.readString()
        notes = parcel.readString()
        thumb = parcel.readString()
        image = parcel.readString()
        file_path = parcel.readString()
        invoicing = parcel.readString()
        invoice_no = parcel.readString()
        payment_status = parcel.readString()
        status = parcel.readString()
        payment_total = parcel.readString()
        sub_total = parcel.readString()
        vat = parcel.readString()
        total = parcel.readString()
        balance = parcel.readString()
        cash_invoice_no = parcel.readString()
        collection_ts = parcel.readString()
        collected = parcel.readString()
        delivery_status = parcel.readString()
        selectedItem = parcel.readInt()
        // Rebuilds each element through ModelJobItem.CREATOR; gives null back if writeTypedList
        // wrote a null list, otherwise a new ArrayList.
        subItems = parcel.createTypedArrayList(ModelJobItem.CREATOR)
    }

    /**
     * Write order is the contract the parcel constructor reads back, so reordering these calls
     * breaks restoring a ModelJobData.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(client_id)
        parcel.writeString(designer_name)
        parcel.writeString(designer_photo)
        parcel.writeString(contact_id)
        parcel.writeString(client_name)
        parcel.writeString(client_company)
        parcel.writeString(contact_tel)
        parcel.writeString(assigned_to)
        parcel.writeString(assigned_to_id)
        parcel.writeString(assigned_to_name)
        parcel.writeString(job_date)
        parcel.writeString(due_date)
        parcel.writeString(due_time)
        parcel.writeString(notes)
        parcel.writeString(thumb)
        parcel.writeString(image)
        parcel.writeString(file_path)
        parcel.writeString(invoicing)
        parcel.writeString(invoice_no)
        parcel.writeString(payment_status)
        parcel.writeString(status)
        parcel.writeString(payment_total)
        parcel.writeString(sub_total)
        parcel.writeString(vat)
        parcel.writeString(total)
        parcel.writeString(balance)
        parcel.writeString(cash_invoice_no)
        parcel.writeString(collection_ts)
        parcel.writeString(collected)
        parcel.writeString(delivery_status)
        parcel.writeInt(selectedItem)
        // Writes a null marker when subItems is null, otherwise the size followed by each element
        // written with its own writeToParcel.
        parcel.writeTypedList(subItems)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator by the static field name CREATOR, and naming the
     * companion object CREATOR gives the class that field.
     */
    companion object CREATOR : Parcelable.Creator<ModelJobData> {
        override fun createFromParcel(parcel: Parcel): ModelJobData {
            return ModelJobData(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, ready for the caller to
         * fill.
         */
        override fun newArray(size: Int): Array<ModelJobData?> {
            return arrayOfNulls(size)
        }
    }
}

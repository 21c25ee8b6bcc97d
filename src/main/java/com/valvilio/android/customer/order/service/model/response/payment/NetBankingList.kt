/*
 * Maps a JSON object with fixed uppercase keys onto one nullable string field per key, for Gson to
 * fill. Each @SerializedName gives the exact, case-sensitive key, and each Kotlin name is that key
 * lowercased. Keys with an underscore suffix drop the underscore, so BARB_R becomes barbr. A key
 * missing from the payload leaves its field null, and a key not listed here is ignored, so
 * supporting a new key means adding a new annotated field. The fields are independent, and this
 * class does not read or check any of them.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Despite the name, this holds no collection, so a caller that wants every entry must read each
 * field by name.
 */
class NetBankingList {
    @SerializedName("AIRP")
    @Expose
    var airp: String? = null

    @SerializedName("ALLA")
    @Expose
    var alla: String? = null

    @SerializedName("ANDB")
    @Expose
    var andb: String? = null

    @SerializedName("BARB_R")
    @Expose
    var barbr: String? = null

    @SerializedName("BBKM")
    @Expose
    var bbkm: String? = null

    @SerializedName("BKDN")
    @Expose
    var bkdn: String? = null

    @SerializedName("BKID")
    @Expose
    var bkid: String? = null

    @SerializedName("CBIN")
    @Expose
    var cbin: String? = null

    @SerializedName("CIUB")
    @Expose
    var ciub: String? = null

    @SerializedName("CNRB")
    @Expose
    var cnrb: String? = null

    @SerializedName("CORP")
    @Expose
    var corp: String? = null

    @SerializedName("COSB")
    @Expose
    var cosb: String? = null

    @SerializedName("CSBK")
    @Expose
    var csbk: String? = null

    @SerializedName("DBSS")
    @Expose
    var dbss: String? = null

    @SerializedName("DCBL")
    @Expose
    var dcbl: String? = null

    @SerializedName("DEUT")
    @Expose
    var deut: String? = null

    @SerializedName("DLXB")
    @Expose
    var dlxb: String? = null

    @SerializedName("FDRL")
    @Expose
    var fdrl: String? = null

    @SerializedName("HDFC")
    @Expose
    var hdfc: String? = null

    @SerializedName("IBKL")
    @Expose
    var ibkl: String? = null

    @SerializedName("ICIC")
    @Expose
    var icic: String? = null

    @SerializedName("IDFB")
    @Expose
    var idfb: String? = null

    @SerializedName("IDIB")
    @Expose
    var idib: String? = null

    @SerializedName("INDB")
    @Expose
    var indb: String? = null

    @SerializedName("IOBA")
    @Expose
    var ioba: String? = null

    @SerializedName("JAKA")
    @Expose
    var jaka: String? = null

    @SerializedName("JSBP")
    @Expose
    var jsbp: String? = null

    @SerializedName("KARB")
    @Expose
    var karb: String? = null

    @SerializedName("KKBK")
    @Expose
    var kkbk: String? = null

    @SerializedName("KVBL")
    @Expose
    var kvbl: String? = null

    /**
     * LAVB_C and LAVB_R are distinct keys with distinct fields, lavbc and lavbr, told apart only
     * by their last letter.
     */
    @SerializedName("LAVB_C")
    @Expose
    var lavbc: String? = null

    @SerializedName("LAVB_R")
    @Expose
    var lavbr: String? = null

    @SerializedName("MAHB")
    @Expose
    var mahb: String? = null

    @SerializedName("NKGS")
    @Expose
    var nkgs: String? = null

    @SerializedName("ORBC")
    @Expose
    var orbc: String? = null

    @SerializedName("PMCB")
    @Expose
    var pmcb: String? = null

    @SerializedName("PSIB")
    @Expose
    var psib: String? = null

    /**
     * As with LAVB, PUNB_C and PUNB_R map to the separate fields punbc and punbr.
     */
    @SerializedName("PUNB_C")
    @Expose
    var punbc: String? = null

    @SerializedName("PUNB_R")
    @Expose
    var punbr: String? = null

    @SerializedName("RATN")
    @Expose
    var ratn: String? = null

    @SerializedName("SBBJ")
    @Expose
    var sbbj: String? = null

    @SerializedName("SBHY")
    @Expose
    var sbhy: String? = null

    @SerializedName("SBIN")
    @Expose
    var sbin: String? = null

    @SerializedName("SBMY")
    @Expose
    var sbmy: String? = null

    @SerializedName("SBTR")
    @Expose
    var sbtr: String? = null

    @SerializedName("SCBL")
    @Expose
    var scbl: String? = null

    @SerializedName("SIBL")
    @Expose
    var sibl: String? = null

    @SerializedName("SRCB")
    @Expose
    var srcb: String? = null

    @SerializedName("STBP")
    @Expose
    var stbp: String? = null

    @SerializedName("SVCB")
    @Expose
    var svcb: String? = null

    @SerializedName("SYNB")
    @Expose
    var synb: String? = null

    @SerializedName("TMBL")
    @Expose
    var tmbl: String? = null

    @SerializedName("TNSC")
    @Expose
    var tnsc: String? = null

    @SerializedName("UBIN")
    @Expose
    var ubin: String? = null

    @SerializedName("UCBA")
    @Expose
    var ucba: String? = null

    @SerializedName("UTBI")
    @Expose
    var utbi: String? = null

    @SerializedName("UTIB")
    @Expose
    var utib: String? = null

    @SerializedName("VIJB")
    @Expose
    var vijb: String? = null

    /**
     * The fields follow the keys in alphabetical order, which only helps in finding a key and has
     * no effect on Gson matching.
     */
    @SerializedName("YESB")
    @Expose
    var yesb: String? = null
}

/*
 * Plain holder for an Int image value and two strings, defaulting to zero and empty.
 */
package brirevio.anim8.com.anim8.apiservices.model

class ModelUnpaid {
    var img:Int = 0
    var jobCode:String = ""
    var dueAmount:String = ""

}

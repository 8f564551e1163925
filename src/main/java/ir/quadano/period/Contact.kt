/*
 * Holds a contact's name and phone; sms defaults on, other flags off.
 */
package ir.quadano.period

data class Contact(
    val name: String, val phone: String,
    val sms: Boolean = true, val wa: Boolean = false,
    val tg: Boolean = false, val tgUser: String = ""
)

/*
 * Envelope whose messageId is an int; it stays 0 unless the answer sets it.
 */
package cards.baranka.data.dataModels

class ApiResponseTicket : ApiResponse() {
    var messageId: Int = 0
}

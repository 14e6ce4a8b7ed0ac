/*
 * Makes GetInstrumentsRequest another name for JsonFieldWriter, adding no members.
 */
package request

typealias GetInstrumentsRequest = app.json.JsonFieldWriter

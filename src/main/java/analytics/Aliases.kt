/*
 * Gives analytics code the name EventPayload for the shared JSON model.
 */
package analytics

typealias EventPayload = app.json.JsonFieldWriter

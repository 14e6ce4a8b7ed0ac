/*
 * Gives API model code the name B2bResponse for the shared JSON model.
 */
package app.apimodels

typealias B2bResponse = app.json.JsonFieldWriter

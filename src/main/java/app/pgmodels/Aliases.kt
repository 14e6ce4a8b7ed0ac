/*
 * Lets code refer to app.json.JsonFieldWriter by the name PgResponse.
 */
package app.pgmodels

typealias PgResponse = app.json.JsonFieldWriter

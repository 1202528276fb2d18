/*
 * Eligibility answers, each with a status text and an optional action URL.
 */
package responses

data class EligibilityResponse(val results: List<Result>) {
    data class Result(val actionUrl: String?, val eligibility: String)
}

/*
 * A typed API call: whether it needs authorization, and how to run it on Api.
 */
package requests

import com.garvarix.passwallet.api.Api
import io.reactivex.Single
import retrofit2.Response

interface Request<T> {
    fun isAuthorized(): Boolean

    fun invoke(api: Api): Single<Response<T>>
}

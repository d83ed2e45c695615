/*
 * Connects to Google Fit for the requested permission sets. The constructor merges the data types
 * of every GoogleFitPermissions entry into read-only FitnessOptions, looks up the account and asks
 * for sign-in plus fitness scopes when they are missing. startRealtime builds a Realtime observer
 * and attaches its listeners, and stopRealtime detaches them. stopRealtime therefore needs an
 * earlier startRealtime block to have run, or reading the lateinit field throws. All calls launch
 * coroutines on this scope's single-thread dispatcher.
 */
package co.dalnorex.terrartandroid.googlefit

import android.app.Activity
import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * All launched work runs on one private thread, so start, stop and disconnect run in submission
 * order. The thread ends after a minute without work, so a dropped instance leaves no thread
 * behind.
 */
class GoogleFit(private val context: Context, private val permissions: Set<GoogleFitPermissions>) : CoroutineScope {
    /**
     * This is a plain Job, so if one launched block throws, the job is cancelled and later
     * launches start already cancelled.
     */
    private val job = Job()
    private val singleThreadExecutor =
        ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Each read wraps the same executor, so the coroutines run one at a time in queue order.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher()

    private lateinit var realtimeObserver : Realtime

    private var googleSignInClient: GoogleSignInClient =
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN)
    private var fitnessOptionsBuilder: FitnessOptions.Builder = FitnessOptions.builder()
    private var fitnessOptions: FitnessOptions
    private var account: GoogleSignInAccount?

    var connected: Boolean = false

    init {
        // Concatenates the arrays and keeps duplicates: [A, B] and [C] give [A, B, C]. reduce
        // throws on an empty permissions set.
        val allPermissions = permissions.map { it.permissions }.reduce { acc, array -> acc + array }
        for (dType in allPermissions) {
            fitnessOptionsBuilder = fitnessOptionsBuilder.addDataType(dType, FitnessOptions.ACCESS_READ)
        }
        fitnessOptions = fitnessOptionsBuilder.build()
        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)


        // Runs during construction, so the permission prompt can appear as soon as the object is
        // created.
        logInAndRequestPermissions()
    }

    private fun logInAndRequestPermissions() {
        val scopes: MutableList<Scope> =
            mutableListOf(Scope("email"), Scope("openid"), Scope("profile"))
        // Along with email, openid and profile, the account must already hold every scope that the
        // read access implies, or a request is made.
        scopes.addAll(fitnessOptions.getImpliedScopes())
        if(!GoogleSignIn.hasPermissions(account, *scopes.toTypedArray())){
            // The cast needs context to be an Activity. The result comes back through that
            // Activity's onActivityResult with the request code below.
            GoogleSignIn.requestPermissions(
                context as Activity,
                GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                account,
                fitnessOptions)
        }

    }
    /**
     * By default this reads every data type granted in the constructor.
     */
    fun startRealtime(token: String, dataTypes:  Array<DataType> = permissions.map { it.permissions }.reduce { acc, array -> acc + array } ): Job {
        return launch {
            // Each call replaces the observer, so stopRealtime only reaches the most recent one.
            realtimeObserver = Realtime(token, context)
            realtimeObserver.setDataTypes(dataTypes)
            realtimeObserver.addListeners()
        }
    }

    fun stopRealtime(): Job {
        return launch {
            realtimeObserver.removeListeners()
        }
    }

    fun disconnect(): DisposableHandle {
        // The completion handler calls signOut after this block finishes, whether it completed or
        // was cancelled.
        return launch {
            googleSignInClient.revokeAccess()
        }.invokeOnCompletion {
            googleSignInClient.signOut()
        }
    }


    companion object {
        const val TAG = "GoogleFitManager"
        /**
         * Lets the host Activity tell this permission result apart from others.
         */
        const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1233

    }
}

// Stand-in for androidx.appcompat's AppCompatActivity (no registry here serves androidx):
// a plain framework Activity, which has every member this app calls.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()

/*
 * Base activity that other screens extend for a shared toolbar, a two-item menu that switches
 * between the clients and profile screens, a progress dialog, snackbars and logout. Crash
 * reporting starts as soon as the base context is attached. setToolBar stores isHome, which later
 * decides whether the menu callbacks restyle the item icons. type names the current screen and
 * decides between swapping fragments inside ProfileTopLayerActivity and starting a new one. The
 * saved selected client id decides whether the menu is shown, and logout clears it.
 */
package brirevio.anim8.com.anim8.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import brirevio.anim8.com.anim8.CLIENTS_SCREEN
import brirevio.anim8.com.anim8.PROFILE_SCREEN
import brirevio.anim8.com.anim8.R
import brirevio.anim8.com.anim8.REQUEST_CODE_ACTivITY_START_GENERAL
import brirevio.anim8.com.anim8.ui.fragment.ClientsFragment
import brirevio.anim8.com.anim8.ui.fragment.ProfileFragment
import brirevio.anim8.com.anim8.utils.AppUtils
import brirevio.anim8.com.anim8.utils.ColorSnackBar
import brirevio.anim8.com.anim8.utils.SharedPref

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

open class BaseActivity : AppCompatActivity() {

    /**
     * Kept from onCreateOptionsMenu so item icons can be changed later; null until the menu has
     * been created.
     */
    private var menu: Menu? = null
    /**
     * Toolbar mode from setToolBar: 0 shows the drawer indicator, 1 enables the home button with
     * title, 2 is the profile top layer mode; any non-zero mode turns on icon highlighting.
     */
    var isHome = 0
    /**
     * Compared with PROFILE_SCREEN and CLIENTS_SCREEN; the empty default matches neither, so
     * either menu item starts a new ProfileTopLayerActivity.
     */
    var type: String = ""
    /**
     * Assigned only by showProgress.
     */
    lateinit var dialog: Dialog

    /**
     * Runs before onCreate, so crash reporting is set up before any screen code runs.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        init()
    }

    private fun init() {
        Fabric.with(this, Crashlytics())
    }
    /**
     * The title is set before the toolbar becomes the support action bar. Mode 2 requires this
     * activity to be a ProfileTopLayerActivity or the cast throws; other values only install the
     * toolbar.
     */
    fun setToolBar(title: String, isHome: Int) {
        findViewById<Toolbar>(R.id.toolbar)!!.title = title
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        this.isHome = isHome
        when (isHome) {
            1 -> {
                supportActionBar!!.setHomeButtonEnabled(true)
                supportActionBar!!.setDisplayShowTitleEnabled(true)
            }
            0 -> {
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_drawer)
            }
            2 -> {
                (this as ProfileTopLayerActivity).showTool()
                supportActionBar!!.setDisplayShowTitleEnabled(false)
            }
        }
    }

    /**
     * Item 0 is the companies entry and item 1 the profile entry; for example, type PROFILE_SCREEN
     * with isHome 1 gives item 1 the selected icon. Mode 0 keeps the icons from the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.home_menu, menu)
        if (this.isHome != 0) {
            if (type == PROFILE_SCREEN) {
                menu.getItem(0).icon = ContextCompat.getDrawable(this, R.drawable.img_companies)
                menu.getItem(1).icon =
                        ContextCompat.getDrawable(this, R.drawable.img_selected_profile)
            } else {
                menu.getItem(0).icon =
                        ContextCompat.getDrawable(this, R.drawable.img_selected_companies)
                menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.img_profile)
            }
        }

        // Returning false keeps the menu hidden, so it appears only while a client id is saved;
        // the menu field is stored before this either way.
        val id = SharedPref.getString(SharedPref.SELECTED_CLIENT_ID, "")

        return id != ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // Going back with a non-zero mode first resets both icons to unselected.
                if (this.isHome != 0) {
                    this.menu!!.getItem(0).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_companies)
                    this.menu!!.getItem(1).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_profile)


                }
                onBackPressed()
            }
            R.id.home_menu_companies -> {
                // From the profile screen this swaps in ClientsFragment in place; from any other
                // screen except clients it opens ProfileTopLayerActivity on the clients screen for
                // a result; on the clients screen nothing is launched.
                if (type == PROFILE_SCREEN) {
                    val clientsFragment = ClientsFragment.newInstance()
                    (this as ProfileTopLayerActivity).addFragment(
                            clientsFragment,
                            false,
                            CLIENTS_SCREEN
                    )
                } else if (type != CLIENTS_SCREEN) {
                    val intent = Intent(this, ProfileTopLayerActivity::class.java)
                    intent.putExtra("type", CLIENTS_SCREEN)
                    AppUtils.startActivityForResultBottomToTop(this, intent, REQUEST_CODE_ACTivITY_START_GENERAL)
                }
                if (this.isHome != 0) {
                    this.menu!!.getItem(0).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_selected_companies)
                    this.menu!!.getItem(1).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_profile)
                }
            }
            R.id.home_menu_profile -> {
                // Mirror of the companies case: clients swaps in ProfileFragment, a screen that is
                // neither starts ProfileTopLayerActivity with PROFILE_SCREEN, and profile launches
                // nothing.
                if (type == CLIENTS_SCREEN) {
                    val profileFragment = ProfileFragment.newInstance()
                    (this as ProfileTopLayerActivity).addFragment(profileFragment, false, PROFILE_SCREEN)
                } else if (type != PROFILE_SCREEN) {
                    val intent = Intent(this, ProfileTopLayerActivity::class.java)
                    intent.putExtra("type", PROFILE_SCREEN)
                    AppUtils.startActivityForResultBottomToTop(this, intent, REQUEST_CODE_ACTivITY_START_GENERAL)
                }
                if (this.isHome != 0) {
                    this.menu!!.getItem(0).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_companies)
                    this.menu!!.getItem(1).icon =
                            ContextCompat.getDrawable(this, R.drawable.img_selected_profile)
                }
            }
        }

        // Every item, handled here or not, is still passed to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    fun showProgress() {
        dialog = AppUtils.showProgress(this)
    }

    fun hideProgress() {
        // If showProgress was never called, reading the lateinit dialog throws; that and any
        // dismiss failure are caught and printed.
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            println(e)
        }
    }

    fun showSnakBar(type: String, message: String, duration: Int) {
        // ColorSnackBar takes the message before the type, the reverse of this method's parameter
        // order.
        ColorSnackBar.showSnackBar(this, message, type, duration)
    }

    /**
     * Clearing the client id also hides the menu the next time onCreateOptionsMenu runs; finish
     * removes this activity after the login screen is started.
     */
    fun logoutFromTheApp() {
        SharedPref.saveBoolean(SharedPref.IS_LOGIN, false)
        SharedPref.saveString(SharedPref.SELECTED_CLIENT_ID, "")
        AppUtils.startActivityForLogout(this, LoginActivity::class.java)
        finish()
    }
}

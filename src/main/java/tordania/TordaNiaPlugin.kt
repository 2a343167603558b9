/*
 * Flutter plugin on the "upgrade_old_lanmeria_app" channel that hands data from the earlier app to
 * the Flutter side. "userInfo" reads user fields from the package's preferences file and returns
 * them as a JSON string. "decrypt" turns a Base64 license blob into a JSON string with renamed
 * fields, or null on any failure. Keys come lazily from ANDROID_ID and, as a fallback,
 * Build.SERIAL, and are cached in fields. onAttachedToEngine must run first, because the context
 * it stores is dereferenced with !!.
 */
package tordania

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.nio.charset.StandardCharsets
import java.util.HashMap

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import org.json.JSONObject

class TordaNiaPlugin: FlutterPlugin, MethodCallHandler {

  private var channel : MethodChannel? = null
  private var context: Context? = null

  /**
   * Each key and IV pair is filled on first use by initAndroidIdKeys or initSerialKeys and reused
   * for later calls.
   */
  private var secretKey: SecretKey? = null
  private var serialKey: SecretKey? = null
  private var iv: IvParameterSpec? = null
  private var serialIv: IvParameterSpec? = null
  private var androidId: String? = null

  private fun decryptLicense(encryptedStr: String): String? {
    try {
      if (secretKey == null) initAndroidIdKeys()

      // Invalid Base64 throws to the outer catch, so the method returns null.
      val encrypted: ByteArray = Base64.decode(encryptedStr, Base64.DEFAULT)

      val decipher: Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
      decipher.init(Cipher.DECRYPT_MODE, secretKey, iv)

      val UTF8 = StandardCharsets.UTF_8
      var decrypted: String? = null
      // A padding or block-size failure with the first key leaves decrypted null instead of
      // aborting, so the serial key is tried next.
      try {
        val decBytes: ByteArray = decipher.doFinal(encrypted)
        decrypted = String(decBytes, UTF8)
      } catch (e: BadPaddingException) {
        e.printStackTrace()
      } catch (e: IllegalBlockSizeException) {
        e.printStackTrace()
      }

      // fall back to the serial-based key when the android id key gives no JSON
      if (decrypted == null || (!decrypted.startsWith("{") && !decrypted.endsWith("}"))) {
        if (serialKey == null) initSerialKeys()
        decipher.init(Cipher.DECRYPT_MODE, serialKey, serialIv)
        val decBytes = decipher.doFinal(encrypted)
        decrypted = String(decBytes, UTF8)
      }

      // Maps the short keys a to f onto named fields, with g optional; a missing required key
      // throws a JSONException, which is caught below. The boolean c is stored as 1 or 0.
      val inObj = JSONObject(decrypted)
      val outObj = JSONObject()
      outObj.put("id", inObj.getLong("a"))
      outObj.put("volumeId", inObj.getInt("b"))
      outObj.put("isSubVolumeLicense", if (inObj.getBoolean("c")) 1 else 0)
      outObj.put("subVolumeRangeStart", inObj.getInt("d"))
      outObj.put("subVolumeRangeLength", inObj.getInt("e"))
      outObj.put("modified", inObj.getString("f"))
      if (inObj.has("g")) outObj.put("expires", inObj.getString("g"))
      return outObj.toString()
    } catch (e: Exception) {
      Log.d("Scripture Reader", "Error with key " + e.message)
    }
    return null
  }

  private fun initAndroidIdKeys() {
    androidId = Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
    // A null or empty ANDROID_ID falls back to the literal "serialcode".
    var keyToUse: String = androidId.takeUnless { it.isNullOrEmpty() } ?: "serialcode"
    // DESKeySpec reads the first 8 key bytes, and the padding ensures at least 10 characters. For
    // example, a 9-character id becomes 19 characters, while "serialcode" (10 characters) is left
    // unpadded.
    if (keyToUse.length < 10) keyToUse += "9876543210" // pad ids shorter than 10 characters
    val key = keyToUse.toByteArray(StandardCharsets.UTF_8)

    val deSedeSpec = DESKeySpec(key)
    val keyFactory = SecretKeyFactory.getInstance("DES")
    secretKey = keyFactory.generateSecret(deSedeSpec)

    // The IV is the first 8 characters of the same string, so for ASCII text it matches the DES
    // key bytes.
    val iv = keyToUse.substring(0,8).toByteArray(StandardCharsets.UTF_8)
    this.iv = IvParameterSpec(iv)
  }

  private fun initSerialKeys() {
    // Same derivation as initAndroidIdKeys, but from Build.SERIAL, with a null or empty serial
    // replaced by "serialcode".
    var keyToUse = Build.SERIAL ?: "serialcode"
    if (keyToUse.isEmpty()) keyToUse = "serialcode"
    if (keyToUse.length < 10) keyToUse += "9876543210" // pad ids shorter than 10 characters
    val key = keyToUse.toByteArray(StandardCharsets.UTF_8)

    val deSedeSpec = DESKeySpec(key)
    val keyFactory = SecretKeyFactory.getInstance("DES")
    serialKey = keyFactory.generateSecret(deSedeSpec)

    val iv = keyToUse.substring(0,8).toByteArray(StandardCharsets.UTF_8)
    this.serialIv = IvParameterSpec(iv)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Flutter side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "upgrade_old_lanmeria_app")
    channel!!.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "userInfo") {
      val data = HashMap<String, String?>()
      // Reads the file named packageName plus "_preferences", which is the name used by the
      // default shared preferences.
      val sp: SharedPreferences = context!!.getSharedPreferences(context!!.packageName + "_preferences", Context.MODE_PRIVATE)
      data["dbPath"] = null;
      if (sp.contains("storagePath")) {
        var dbPath = sp.getString("storagePath", "")
        if (dbPath != null) {
          // drop a trailing .bibles/ folder from the stored path
          if (dbPath.endsWith(".bibles/")) dbPath = dbPath.substring(0, dbPath.length - 8)
          data["dbPath"] = dbPath + "lanmeriaBible.sqlite"
        }
      }
      data["email"] = sp.getString("email", null)
      data["password"] = sp.getString("password", null)
      data["externalId"] = sp.getString("externalId", null)
      data["firstName"] = sp.getString("userFirstName", null)
      data["lastName"] = sp.getString("userLastName", null)
      result.success(JSONObject(data as Map<*, *>).toString())
    } else if (call.method == "decrypt") {
      // The argument is expected to be the Base64 license string itself.
      val encryptedKeyJson: String = call.arguments as String
      result.success(decryptLicense(encryptedKeyJson))
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Removes the handler so that no further calls reach this instance through the channel.
    channel!!.setMethodCallHandler(null)
    channel = null
  }
}

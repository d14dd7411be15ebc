/*
 * Answers platform-channel calls in one of three groups chosen by kind: key-value secure storage,
 * device and app information, and VPN, ping and system-settings control. Each branch reads
 * arguments from the MethodCall, acts on the activity, XrayBridge or SmyleVpnService, and replies
 * through the ChannelResult with success, error or notImplemented. Some branches do not reply
 * here: installedApps and pingStart hand the result to worker tasks, and prepare and
 * requestNotifications may keep it in a field on the activity. Static state read here includes the
 * service's ports and VpnStatus.state.
 */
package app.vpn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import ir.telnetec.smyle.smyle_mobile.MainActivity;
import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import channel.MethodCallHandler;
import checks.Checks;
import collections.Maps;
import compat.NotificationBuilders;
import invocation.MethodCall;
import outcome.FailedResult;
import outcome.JsonField;
import outcome.Results;
import outcome.VoidValue;
import permissions.PermissionRequester;
import reply.ChannelResult;
import storage.SecureStore;
import tasks.InstalledAppsTask;
import text.StringChecks;

public final class PluginCallHandler implements MethodCallHandler {
   // Selects which group of channel methods this handler serves.
   public final int kind;
   public final MainActivity activity;

   public PluginCallHandler(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onMethodCall(MethodCall call, ChannelResult result) {
      // Kind 0 serves write, clear and read; kind 1 serves hardwareId, deviceName, appVersion and
      // is64Bit; every other kind serves the remaining methods. A method name outside the chosen
      // group gets notImplemented.
      switch (this.kind) {
         case 0: {
            MainActivity activity = this.activity;
            // Every exception in this group, including one from a missing argument, becomes a
            // secure_store_failed error carrying the exception message.
            try {
               switch (call.method) {
                  case "write": {
                     SecureStore store = activity.secureStore;
                     // A store not yet assigned on the activity ends the branch by throwing; the
                     // throw null after the helper makes sure the null store is never used.
                     if (store == null) {
                        Checks.throwUninitialized("secureStore");
                        throw null;
                     }
                     Object keyArg = call.argument("key");
                     // getClass on a missing argument throws NullPointerException, so a call
                     // without key or value is rejected through the catch below rather than
                     // reaching the store.
                     keyArg.getClass();
                     String key = (String) keyArg;
                     Object valueArg = call.argument("value");
                     valueArg.getClass();
                     // A value that is not a String fails the cast with ClassCastException and is
                     // reported the same way.
                     store.write(key, (String) valueArg);
                     result.success(null);
                     return;
                  }
                  case "clear": {
                     SecureStore store = activity.secureStore;
                     if (store == null) {
                        Checks.throwUninitialized("secureStore");
                        throw null;
                     }
                     // apply queues the write in the background, so success is sent before the
                     // cleared preferences are saved to disk.
                     store.preferences.edit().clear().apply();
                     result.success(null);
                     return;
                  }
                  case "read": {
                     SecureStore store = activity.secureStore;
                     if (store == null) {
                        Checks.throwUninitialized("secureStore");
                        throw null;
                     }
                     Object keyArg = call.argument("key");
                     keyArg.getClass();
                     result.success(store.read((String) keyArg));
                     return;
                  }
                  default:
                     break;
               }
               result.notImplemented();
            } catch (Exception e) {
               result.error("secure_store_failed", e.getMessage(), null);
            }
            return;
         }
         case 1: {
            Context context = this.activity;
            switch (call.method) {
               // A failed ANDROID_ID lookup is not an error; the reply is just null.
               case "hardwareId": {
                  String androidId = null;
                  try {
                     androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                  } catch (Exception ignored) {
                     // no id available, reply with null
                  }
                  result.success(androidId);
                  return;
               }
               case "deviceName": {
                  // Builds a display name, for example manufacturer samsung with model SM-A505F
                  // gives Samsung SM-A505F; a model that already starts with the manufacturer,
                  // ignoring case, is sent unchanged.
                  String manufacturer = Build.MANUFACTURER;
                  if (manufacturer == null) {
                     manufacturer = "";
                  }
                  if (manufacturer.length() > 0) {
                     // Capitalize the first character of the manufacturer name
                     StringBuilder builder = new StringBuilder();
                     char first = manufacturer.charAt(0);
                     Locale locale = Locale.ROOT;
                     // Upper-casing one character can yield several, as ß gives SS; then the first
                     // stays upper case and the rest is lowered, so the head becomes Ss. A
                     // single-character result is replaced by the title-case form of the original
                     // character.
                     String head = String.valueOf(first).toUpperCase(locale);
                     if (head.length() > 1) {
                        if (first != '\u0149') {
                           char headFirst = head.charAt(0);
                           String headRest = head.substring(1).toLowerCase(locale);
                           head = headFirst + headRest;
                        }
                     } else {
                        head = String.valueOf(Character.toTitleCase(first));
                     }
                     // Only the first character changes; the rest of the manufacturer keeps its
                     // own case.
                     manufacturer = builder.append(head).append(manufacturer.substring(1)).toString();
                  }
                  String model = Build.MODEL;
                  if (model == null) {
                     model = "";
                  }
                  // With an empty manufacturer the prefix test always matches, so the model is
                  // returned as it is, even when empty.
                  if (!model.regionMatches(true, 0, manufacturer, 0, manufacturer.length())) {
                     if (!StringChecks.isBlank(manufacturer)) {
                        // Trim whitespace and space characters from both ends
                        String combined = manufacturer + " " + model;
                        int end = combined.length() - 1;
                        boolean startFound = false;
                        int start = 0;
                        while (start <= end) {
                           char ch = combined.charAt(!startFound ? start : end);
                           boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                           if (!startFound) {
                              if (!blank) {
                                 startFound = true;
                                 continue;
                              }
                              start++;
                              continue;
                           }
                           if (!blank) {
                              break;
                           }
                           end--;
                        }
                        model = combined.subSequence(start, end + 1).toString();
                     } else if (StringChecks.isBlank(model)) {
                        model = "Android device";
                     }
                  }
                  result.success(model);
                  return;
               }
               case "appVersion": {
                  Object versionName;
                  try {
                     // Any failure, such as the package not being found, turns into a FailedResult
                     // and a null reply instead of an error.
                     versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                  } catch (Throwable e) {
                     versionName = new FailedResult(e);
                  }
                  result.success(!(versionName instanceof FailedResult) ? versionName : null);
                  return;
               }
               case "is64Bit": {
                  // True when the device lists at least one 64-bit ABI.
                  String[] abis = Build.SUPPORTED_64_BIT_ABIS;
                  result.success(abis != null && abis.length != 0);
                  return;
               }
               default:
                  break;
            }
            result.notImplemented();
            return;
         }
         default: {
            MainActivity activity = this.activity;
            XrayBridge core = XrayBridge.INSTANCE;
            switch (call.method) {
               case "openUrl": {
                  // A missing or blank url is rejected as invalid_url before any intent is built.
                  String url = (String) call.argument("url");
                  if (url != null && !StringChecks.isBlank(url)) {
                     Object opened;
                     try {
                        // If no app can handle the URL, startActivity throws and the reply is
                        // open_failed.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = VoidValue.INSTANCE;
                     } catch (Throwable e) {
                        opened = new FailedResult(e);
                     }
                     // A null error from the outcome counts as success and is answered with true.
                     Throwable error = Results.exceptionOf(opened);
                     if (error == null) {
                        result.success(Boolean.TRUE);
                        return;
                     }
                     result.error("open_failed", error.getMessage(), null);
                     return;
                  }
                  result.error("invalid_url", "No URL was supplied", null);
                  return;
               }
               case "installedApps":
                  // The result is handed to InstalledAppsTask on a new thread, and this branch
                  // sends no reply itself.
                  new Thread(new InstalledAppsTask(1, activity, result)).start();
                  return;
               case "verifyPort":
                  result.success(SmyleVpnService.verifyPort);
                  return;
               case "status":
                  result.success(VpnStatus.state.value);
                  return;
               case "probePorts":
                  result.success(SmyleVpnService.probePorts);
                  return;
               case "pingStop":
                  // Stops the same shared core that CorePingTask starts and replies null at once.
                  core.stop();
                  result.success(null);
                  return;
               case "pingPorts": {
                  int count = 0;
                  // A missing count stays 0 and fails the range check, so the reply is
                  // invalid_count; for example count 10 reserves 10 ports, while 65 is rejected.
                  Integer countArg = (Integer) call.argument("count");
                  if (countArg != null) {
                     count = countArg;
                  }
                  if (count > 0 && count <= 64) {
                     result.success(XrayBridge.reservePorts(count));
                     return;
                  }
                  result.error("invalid_count", "Between 1 and 64 ports", null);
                  return;
               }
               case "pingStart": {
                  String configJson = (String) call.argument("configJson");
                  if (configJson != null && !StringChecks.isBlank(configJson)) {
                     Integer readyPortArg = (Integer) call.argument("readyPort");
                     // Without readyPort the task gets 0 and skips waiting for a port; the reply
                     // comes later from the task through the UI thread.
                     int readyPort = readyPortArg != null ? readyPortArg.intValue() : 0;
                     new Thread(new CorePingTask(configJson, readyPort, activity, result)).start();
                     return;
                  }
                  result.error("invalid_config", "No ping configuration was supplied", null);
                  return;
               }
               case "prepare": {
                  // VpnService.prepare returns null when consent is already given, so the reply is
                  // true at once.
                  Intent intent = VpnService.prepare(activity);
                  if (intent == null) {
                     result.success(Boolean.TRUE);
                     return;
                  }
                  // Only one consent request is tracked; a second call while one is pending gets
                  // false immediately.
                  if (activity.pendingPrepare != null) {
                     result.success(Boolean.FALSE);
                     return;
                  }
                  // The result is kept in pendingPrepare and no reply is sent here; the consent
                  // screen is started with request code 8801.
                  activity.pendingPrepare = result;
                  activity.startActivityForResult(intent, 8801);
                  return;
               }
               case "coreVersion": {
                  Object version;
                  try {
                     // optString gives an empty string when the version key is absent, and any
                     // thrown error also yields an empty string, so this branch never replies with
                     // an error.
                     version = XrayBridge.invokeXray("xrayVersion", new JSONObject()).optString("version");
                  } catch (Throwable e) {
                     version = new FailedResult(e);
                  }
                  result.success(!(version instanceof FailedResult) ? version : "");
                  return;
               }
               case "requestIgnoreBatteryOptimizations": {
                  // Replies true when no PowerManager is available, when the app is already
                  // exempt, or when the settings request screen was started; false only if that
                  // start throws. True therefore does not mean the user granted the exemption.
                  boolean granted = true;
                  request: {
                     Object outcome;
                     try {
                        Object systemService = activity.getSystemService(Context.POWER_SERVICE);
                        PowerManager powerManager = null;
                        if (systemService instanceof PowerManager) {
                           powerManager = (PowerManager) systemService;
                        }
                        if (powerManager == null
                              || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                           break request;
                        }
                        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                              .setData(Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        outcome = Boolean.TRUE;
                     } catch (Throwable e) {
                        outcome = new FailedResult(e);
                     }
                     granted = (Boolean) (outcome instanceof FailedResult ? Boolean.FALSE : outcome);
                  }
                  result.success(granted);
                  return;
               }
               case "requestNotifications": {
                  Integer skippedIndex = 0;
                  // An already granted permission gives true; a request already in flight gives
                  // false; otherwise the result is kept in pendingNotifications.
                  if (activity.hasNotificationPermission()) {
                     result.success(Boolean.TRUE);
                     return;
                  }
                  if (activity.pendingNotifications != null) {
                     result.success(Boolean.FALSE);
                     return;
                  }
                  activity.pendingNotifications = result;
                  String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                  HashSet<Integer> skipped = new HashSet<>();
                  if (TextUtils.isEmpty(permissions[0])) {
                     throw new IllegalArgumentException("Permission request for permissions "
                           + Arrays.toString(permissions) + " must not contain null or empty values");
                  }
                  // POST_NOTIFICATIONS is only a runtime permission from API 33 on
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && TextUtils.equals(permissions[0], Manifest.permission.POST_NOTIFICATIONS)) {
                     skipped.add(skippedIndex);
                  }
                  // Below API 33 index 0 is in the skipped set, so skippedCount is 1 and the
                  // branch returns before any permission request is started; from API 33 the set
                  // is empty and the request goes out with code 8802.
                  int skippedCount = skipped.size();
                  String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
                  if (skippedCount > 0) {
                     if (skippedCount == 1) {
                        return;
                     }
                     if (!skipped.contains(skippedIndex)) {
                        remaining[0] = permissions[0];
                     }
                  }
                  PermissionRequester.request(activity, permissions, 8802);
                  return;
               }
               case "disconnect":
                  // The disconnect is delivered as an intent to the service, and success is sent
                  // without waiting for the tunnel to stop.
                  activity.startService(new Intent(activity, SmyleVpnService.class)
                        .setAction(SmyleVpnService.ACTION_DISCONNECT));
                  result.success(null);
                  return;
               case "openVpnSettings": {
                  Object opened;
                  try {
                     // Replies true if either the VPN settings screen or, failing that, the
                     // general settings screen opens, and false only when both starts throw.
                     activity.startActivity(new Intent("android.net.vpn.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                     opened = Boolean.TRUE;
                  } catch (Throwable e) {
                     opened = new FailedResult(e);
                  }
                  if (Results.exceptionOf(opened) != null) {
                     // Fall back to the general settings screen
                     Object fallback;
                     try {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        fallback = Boolean.TRUE;
                     } catch (Throwable e) {
                        fallback = new FailedResult(e);
                     }
                     opened = fallback instanceof FailedResult ? Boolean.FALSE : fallback;
                  }
                  result.success(opened);
                  return;
               }
               case "hotspotPorts": {
                  // The reply is a map with keys socks and http holding the service's current
                  // hotspot port values.
                  Integer socksPort = SmyleVpnService.hotspotSocksPort;
                  JsonField socksEntry = new JsonField("socks", socksPort);
                  Integer httpPort = SmyleVpnService.hotspotHttpPort;
                  result.success(Maps.mapOf(socksEntry, new JsonField("http", httpPort)));
                  return;
               }
               case "batteryOptimizationIgnored": {
                  Object systemService = activity.getSystemService(Context.POWER_SERVICE);
                  PowerManager powerManager = null;
                  if (systemService instanceof PowerManager) {
                     powerManager = (PowerManager) systemService;
                  }
                  // No PowerManager counts as already exempt and replies true.
                  result.success(powerManager != null
                        ? powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()) : true);
                  return;
               }
               case "connect": {
                  // Checks run in order: a blank or missing configJson gives invalid_config,
                  // missing VPN consent gives no_permission, and only then is the start intent
                  // built.
                  String configJson = (String) call.argument("configJson");
                  if (configJson != null && !StringChecks.isBlank(configJson)) {
                     if (VpnService.prepare(activity) != null) {
                        result.error("no_permission", "VPN permission has not been granted", null);
                        return;
                     }
                     Intent intent = new Intent(activity, SmyleVpnService.class)
                           .setAction("ir.telnetec.smyle.CONNECT").putExtra("configJson", configJson);
                     // Defaults for absent arguments are an empty serverLabel, killSwitch false,
                     // blockIpv6 true and an empty package list.
                     String serverLabel = "";
                     String requestedLabel = (String) call.argument("serverLabel");
                     if (requestedLabel != null) {
                        serverLabel = requestedLabel;
                     }
                     intent.putExtra("serverLabel", serverLabel);
                     Boolean killSwitchArg = (Boolean) call.argument("killSwitch");
                     boolean killSwitch = killSwitchArg != null ? killSwitchArg.booleanValue() : false;
                     String splitModeArg = (String) call.argument("splitMode");
                     SplitMode splitMode = XrayBridge.parseSplitMode(splitModeArg);
                     @SuppressWarnings("unchecked")
                     List<String> requestedPackages = (List<String>) call.argument("splitPackages");
                     // Copied into an ArrayList below because putStringArrayListExtra takes only
                     // that type.
                     List<String> splitPackages = requestedPackages == null ? Collections.emptyList() : requestedPackages;
                     Boolean blockIpv6Arg = (Boolean) call.argument("blockIpv6");
                     boolean blockIpv6 = blockIpv6Arg != null ? blockIpv6Arg.booleanValue() : true;
                     // splitMode travels as its enum name lower-cased under Locale.ROOT, so the
                     // service receives a string that does not depend on the device locale.
                     String splitModeName = splitMode.name().toLowerCase(Locale.ROOT);
                     intent.putExtra("killSwitch", killSwitch).putExtra("splitMode", splitModeName)
                           .putStringArrayListExtra("splitPackages", new ArrayList<>(splitPackages))
                           .putExtra("blockIpv6", blockIpv6);
                     try {
                        // From API 26 a service started while the app may be in the background has
                        // to be started as a foreground service; older releases use a plain
                        // startService. Any start exception becomes start_failed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                           NotificationBuilders.startForegroundService(activity, intent);
                        } else {
                           activity.startService(intent);
                        }
                        result.success(null);
                        return;
                     } catch (Exception e) {
                        result.error("start_failed", e.getMessage(), null);
                        return;
                     }
                  }
                  result.error("invalid_config", "No tunnel configuration was supplied", null);
                  return;
               }
               case "notificationsAllowed":
                  result.success(activity.hasNotificationPermission());
                  return;
               default:
                  break;
            }
            result.notImplemented();
            return;
         }
      }
   }
}

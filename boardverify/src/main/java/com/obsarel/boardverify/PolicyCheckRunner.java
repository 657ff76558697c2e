/*
 * Runs as an Android instrumentation that performs one board-management operation through a
 * content provider and reports the outcome through finish. onCreate copies the arguments and calls
 * start(), which leads to onStart; onStart checks the target package, then always calls "inspect"
 * and validates its setup JSON before any other provider call. The "operation" argument picks
 * inspect, provision, reset_permission or factory_reset, and the last two also require the board's
 * device ID to match the expected_device_id argument.
 */
package com.obsarel.boardverify;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public final class PolicyCheckRunner extends Instrumentation {
    private Bundle arguments;

    @Override public void onCreate(Bundle args) {
        // A null argument bundle becomes an empty one, so the later getString calls fall back to
        // their defaults instead of failing.
        arguments = args == null ? new Bundle() : new Bundle(args);
        start();
    }

    /**
     * Sends the method name and extras to the board-management provider and returns its reply
     * bundle.
     */
    private Bundle call(Context context, String method, Bundle extras) {
        Bundle result = context.getContentResolver().call(
            Uri.parse("content://com.example.tv_block.management"), method, null, extras);
        // A missing provider (null) and a provider-reported error both become SecurityException,
        // so every failure ends in finish(RESULT_CANCELED) with an error string.
        if (result == null || result.containsKey("error")) {
            throw new SecurityException(result == null
                ? "Board management unavailable; update to v1.14 required"
                : result.getString("error"));
        }
        return result;
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        try {
            Context target = getTargetContext();
            if (!"com.obsarel.boardverify".equals(target.getPackageName())) {
                throw new SecurityException("Unexpected verification process");
            }
            // With no "operation" argument, the run provisions.
            String operation = arguments.getString("operation", "provision");
            Bundle status = call(target, "inspect", new Bundle());
            // setup_status must be JSON text; a missing or malformed value or key throws a
            // JSONException, which the catch turns into a cancelled result.
            JSONObject setup = new JSONObject(status.getString("setup_status"));
            // Passes only when owner and primary_user are true and phone is false.
            if (!setup.getBoolean("owner") || !setup.getBoolean("primary_user")
                    || setup.getBoolean("phone")) {
                throw new SecurityException("Verified primary board Device Owner required; phone control denied");
            }
            if (operation.equals("inspect")) result = status;
            else if (operation.equals("provision")) result = call(target, "provision", new Bundle());
            else {
                String deviceId = setup.getString("device_id");
                // The ID must be exactly 16 hex characters, such as "00ab12cd34ef5678", and equal
                // the expected_device_id argument; a missing argument is null and never matches.
                if (!deviceId.matches("[0-9a-fA-F]{16}")
                        || !deviceId.equals(arguments.getString("expected_device_id"))) {
                    throw new SecurityException("Board app Device ID changed; action denied");
                }
                Bundle command = new Bundle();
                command.putString("expected_device_id", deviceId);
                if (operation.equals("reset_permission")) {
                    // A missing action argument is passed on as an empty string.
                    command.putString("action", arguments.getString("action", ""));
                    result = call(target, "reset_permission", command);
                } else if (operation.equals("factory_reset")) {
                    if (!"ERASE_CONFIRMED_BOARD".equals(arguments.getString("confirm"))
                            || !setup.getBoolean("wipe_authority")) {
                        throw new SecurityException("Explicit confirmed-board erase authorization required");
                    }
                    command.putString("confirm", "ERASE_CONFIRMED_BOARD");
                    Bundle progress = new Bundle();
                    progress.putString("phase", "OBSAREL_FACTORY_RESET_REQUESTED");
                    // The progress phase is reported before the provider is asked to erase.
                    sendStatus(1, progress);
                    result = call(target, "factory_reset", command);
                } else throw new SecurityException("Unsupported operation");
            }
            finish(Activity.RESULT_OK, result);
        } catch (Exception e) {
            // For example, an unknown operation yields "SecurityException: Unsupported operation".
            result.putString("error", e.getClass().getSimpleName() + ": " + e.getMessage());
            finish(Activity.RESULT_CANCELED, result);
        }
    }
}

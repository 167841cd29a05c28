/*
 * The TV's part (host): Robolectric's own SigningInfo shadow drops the signers parsed from an
 * APK. This empty shadow lets Android's SigningInfo code run as it does on a device.
 */
package de.cydedex.atvlauncher;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowRealSigningInfo {
}

// Stand-in for the com.yang.camera GL recorder library's WaterSignature (a watermark drawn over the
// recorded frame); the app only declares a field of this type and never builds one.
package com.yang.camera.objects;

public class WaterSignature {
}

package unnamed;

public final class Trigonometry {

  public static double atan(double x) {
    boolean complement = false;
    int rotations = 0;
    boolean sign = false;

    // Ensure argument is positive, "sign" remembers a negative argument.
    if (x < 0.0) {
      x = -x;
      sign = true;
    }

    if (x > 1.0) {
      // For x > 0, atan(x) = pi/2 - atan(1/x), so 2 becomes 0.5; the complement step undoes this.
      x = 1.0 / x;
      complement = true;
    }

    // Rotate the argument down by pi/6 until it is at most pi/12
    while (x > 0.2617993877991494) {
      ++rotations;
      // Uses atan(x) = pi/6 + atan((x*sqrt(3) - 1)/(x + sqrt(3))), so every pass adds one pi/6
      // back below.
      x = (x * 1.7320508075688772 - 1.0) * (1.0 / (x + 1.7320508075688772));
    }

    final double s = x * x;
    double y = ((0.55913709 / (s + 1.4087812)) + 0.60310579
            - (0.05160454 * s)) * x;

    // Correct for regions we rotated
    while (rotations > 0) {
      y += 0.5235987755982988;
      rotations--;
    }

    if (complement) {
      y = (Math.PI / 2.0) - y;
    }

    if (sign) {
      y = -y;
    }

    return y;
  }

  public static float acos(final float value) {
    final float f = asin(value);
    return f == Float.NaN ? f : 1.5707963F - f;
  }

  private static float asin(final float value) {
    if (value < -1.0F || value > 1.0F) {
      return Float.NaN;
    }
    if (value == -1.0F) {
      return -1.5707963F;
    }
    if (value == 1.0F) {
      return 1.5707963F;
    }

    // asin(v) = atan(v / sqrt(1 - v*v)), so 0.5 gives atan(0.577) = pi/6; the endpoints are
    // returned above because there the divisor is zero.
    return atanApprox(value / (float) Math.sqrt(1.0F - value * value));
  }

  private static float atanApprox(float x) {
    boolean complement = false;
    int rotations = 0;
    boolean sign = false;

    // Ensure argument is positive, "sign" remembers a negative argument.
    if (x < 0.0f) {
      x = -x;
      sign = true;
    }

    if (x > 1.0f) {
      x = 1.0f / x;
      complement = true;
    }

    // Rotate the argument down by pi/6 until it is at most pi/12
    while (x > 0.2617994F) {
      ++rotations;
      x = (x * 1.7320508F - 1.0f) * (1.0f / (x + 1.7320508F));
    }

    final float s = x * x;
    float y = ((0.5591371F / (s + 1.4087812f)) + 0.6031058F
            - (0.05160454f * s)) * x;

    // Correct for regions we rotated
    while (rotations > 0) {
      y += 0.5235988F;
      rotations--;
    }

    if (complement) {
      y = (float) (Math.PI / 2.0f) - y;
    }
    if (sign) {
      y = -y;
    }

    return y;
  }

  // Two-argument arctangent of y / x built on atan.
  public static double atan2(final double y, final double x) {
    // The origin gives 0 rather than NaN.
    if (y == 0D && x == 0D) {
      return 0D;
    }
    if (x > 0D) {
      return atan(y / x);
    }
    if (x < 0D) {
      if (y < 0D) {
        return -(3.1415926535897931D - atan(y / x));
      }
      else {
        return 3.1415926535897931D - atan(-y / x);
      }
    }
    if (y < 0D) {
      return -1.5707963267948966D;
    }
    else {
      return 1.5707963267948966D;
    }
  }

  // Fast approximate arctangent of x / z
  public static float atan2(final float x, final float z) {
    // Here x is the numerator, so z = 0 gives +-pi/2, or 0 at the origin.
    if (z == 0.0F) {
      if (x > 0.0F) {
        return 1.5707963F;
      }
      else if (x == 0.0F) {
        return 0.0F;
      }
      else {
        return -1.5707963F;
      }
    }

    final float ratio = x / z;
    final float absRatio = ratio < 0.0F ? -ratio : ratio;
    float angle;

    // |x| < |z|
    if (absRatio < 1.0F) {
      angle = ratio / (1.0F + 0.28F * ratio * ratio);
      if (z < 0.0F) {
        if (x < 0.0F) {
          return angle - 3.1415927F;
        }
        return angle + 3.1415927F;
      }
    }
    else {
      // For |ratio| >= 1 this approximates pi/2 - atan(1/ratio), and the shift by pi when x < 0
      // picks the quadrant.
      angle = 1.5707963F - ratio / (ratio * ratio + 0.28F);
      if (x < 0.0F) {
        return angle - 3.1415927F;
      }
    }
    return angle;
  }

  public static final float clamp(float x, float min, float max) {
    // Returns max when min > max, and a NaN x stays NaN.
    return Math.min(Math.max(x, min), max);
  }

  public static final float lerp(float amt, float x1, float x2) {
    return x1 + (x2 - x1) * amt;
  }

  /** Returns -1 or 1 depending on the sign of its argument */
  public final static float sign(float value) {
    // Zero and NaN both give 1.
    if (value < 0) {
      return -1;
    }
    return 1;
  }

  // Basis of the triangle a, b, c: normal = unit((b - a) x (c - a)), tangent = unit(c - a) and
  // right = normal x tangent, which is unit already. right is used as scratch first.
  public static void computeBasis(Vector3 a, Vector3 b, Vector3 c, Vector3 right, Vector3 normal, Vector3 tangent) {
    Vector3.differenceTo(right, b, a);
    Vector3.differenceTo(tangent, c, a);
    Vector3.crossTo(normal, right, tangent);
    normal.normalize();
    tangent.normalize();
    Vector3.crossTo(right, normal, tangent);
  }
}

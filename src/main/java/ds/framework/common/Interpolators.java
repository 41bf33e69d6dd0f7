package ds.framework.common;

/**
 * Curves that map progress in 0..1 to an eased value.
 */
public class Interpolators {

    private static float sViscousFluidScale = 8.0f;
    private static float sViscousFluidNormalize = 1.0f;

    static {
        // must be set to 1.0 (used in viscousFluid())
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    /**
     * Hyperbolic function used to approximate the acceleration curve of a
     * viscous fluid.
     * 
     * @param x
     *            The number to evaluate the function at.
     * @return The ordinate of the function.
     */
    public static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            // Below 1 after scaling: x - 1 + exp(-x), so 0 maps to 0.
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787944117f; // 1/e ==
            // exp(-1)
            x = 1.0f - (float) Math.exp(1.0f - x);
            // Joins the first branch at 1/e and rises toward 1.
            x = start + x * (1.0f - start);
        }
        // The static block sets this so viscousFluid(1) returns exactly 1.
        x *= sViscousFluidNormalize;
        return x;
    }
}

/*
 * Single-method contract for turning an input object into a result, given a Context; both input
 * and result are untyped Objects.
 */
package app.transform;

import context.Context;

public interface Transformer {
    Object transform(Object input, Context context);
}

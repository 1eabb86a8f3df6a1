/**
 * Marks parameters, return values and fields in this package as non-null by default, via Spring's
 * nullability annotations.
 */
@NonNullApi
@NonNullFields
package be.meldavex.dbw6000.data;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;

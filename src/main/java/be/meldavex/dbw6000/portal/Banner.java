package be.meldavex.dbw6000.portal;

import org.springframework.stereotype.Component;

/**
 * Banner shown at the top of the portal pages.
 */
@Component
public class Banner {
}

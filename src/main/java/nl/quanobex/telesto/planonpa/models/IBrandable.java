package nl.quanobex.telesto.planonpa.models;

import nl.quanobex.telesto.webservice.api.model.BrandingTheme;

/**
 * This interface is to change the appearance of components with a branding theme.
 */
public interface IBrandable {
    /**
     * Apply the style to the components on the screen.
     * @param bt    the brand colors and images
     * @param recursive if set to true, sub-components of this element should also be styled.
     */
    void brand(BrandingTheme bt, boolean recursive);

    /**
     * Reset to the original style.
     */
    void unbrand();
}

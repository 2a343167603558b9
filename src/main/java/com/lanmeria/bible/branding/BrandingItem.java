/*
 * Selects what a branding drawer shows: an article (Resources) or the chapter's study notes.
 */
package com.lanmeria.bible.branding;

public enum BrandingItem {
	Resources,
	StudyNotes
}

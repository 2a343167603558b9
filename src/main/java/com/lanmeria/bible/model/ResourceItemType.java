/*
 * Five plain constants with no code field of their own, so their declaration order alone matches
 * them to the table's codes.
 */
package com.lanmeria.bible.model;

/**
 * The kinds of resource a study volume links from its chapters, in the order of their codes in
 * the volume's resources table. Articles and study notes open in the branding panel;
 * AppHelper.openResource opens the others.
 */
public enum ResourceItemType
{
	ResourceItemTypeArticle,
	ResourceItemTypeImage,
	ResourceItemTypeHtml,
	ResourceItemTypePdf,
	ResourceItemTypeStudyNote
}

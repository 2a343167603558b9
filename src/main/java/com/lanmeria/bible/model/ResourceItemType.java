package com.lanmeria.bible.model;

/**
 * The kinds of resource a study volume links from its chapters. Articles open in the branding
 * panel; AppHelper.openResource opens the others.
 */
public enum ResourceItemType
{
	ResourceItemTypeArticle,
	ResourceItemTypeImage,
	ResourceItemTypeHtml,
	ResourceItemTypePdf
}

// The chapter page's functions, evaluated by StudyModeChapter and LinkView through
// "javascript:JAVA.jsCommandComplete(id, <expression>)". Every result is text.
// Coordinates are CSS px, which are dp (the page is not zoomed).
// Page markup (AppHelper.buildChapterHtml): verse v is the span #v<v>; its words are its spans
// .w, in order; links are spans with href and class (xref, footno, marginNote, http).

function verseWords(v) {
	var verse = document.getElementById('v' + v);
	return verse ? verse.getElementsByClassName('w') : [];
}

// getWordRects(v): "left,top,right,bottom;..." per word, relative to the viewport ("" when the
// page lacks the verse). getWordRects(v, 1): the words themselves, joined by '|'.
function getWordRects(v, wordsOnly) {
	var words = verseWords(v);
	var out = [];
	for (var i = 0; i < words.length; i++) {
		if (wordsOnly) {
			out.push(words[i].textContent);
		} else {
			var r = words[i].getBoundingClientRect();
			out.push(Math.round(r.left) + ',' + Math.round(r.top) + ',' + Math.round(r.right) + ',' + Math.round(r.bottom));
		}
	}
	return out.join(wordsOnly ? '|' : ';');
}

// The verse at a point of the document (y includes the scroll): the one under it, else the first
// whose text ends below it, else the last. "" on a page without verses.
function getVerse(x, y) {
	var el = document.elementFromPoint(x, y - window.pageYOffset);
	while (el && !(el.classList && el.classList.contains('v')))
		el = el.parentNode;
	if (el)
		return el.id.substring(1);

	var verses = document.getElementsByClassName('v');
	for (var i = 0; i < verses.length; i++) {
		var rects = verses[i].getClientRects();
		if (rects.length > 0 && rects[rects.length - 1].bottom + window.pageYOffset >= y)
			return verses[i].id.substring(1);
	}
	return verses.length > 0 ? verses[verses.length - 1].id.substring(1) : '';
}

// The link at a viewport point, with its kind as the last five characters, or "not_found".
function getLink(x, y) {
	var el = document.elementFromPoint(x, y);
	while (el && !(el.getAttribute && el.getAttribute('href')))
		el = el.parentNode;
	if (!el)
		return 'not_found';

	var kind = el.className;
	var href = el.getAttribute('href');
	if (/xref/i.test(kind))
		return href + '_' + el.textContent.replace(/\s/g, '').replace(/\u00ad/g, '') + ':xref';
	if (/footno/i.test(kind))
		return href + ':fnot';
	if (/marginNote/i.test(kind))
		return href + ':mnot';
	if (/http/i.test(kind))
		return href + ':http';
	return href + ':unkn';
}

function getScrollHeight() {
	return String(document.body.scrollHeight);
}

// Highlight types 1-4 drawn by the page (night mode); endWord 9999 reaches the verse's end.
function setHighlight(type, v, startWord, endWord) {
	var words = verseWords(v);
	for (var i = startWord; i <= endWord && i < words.length; i++)
		words[i].className = 'w hl' + type;
	return 'ok';
}

function clearHighlight(v, startWord, endWord) {
	var words = verseWords(v);
	for (var i = startWord; i <= endWord && i < words.length; i++)
		words[i].className = 'w';
	return 'ok';
}

// Soft hyphens break a verse's words at line ends; the verse beside a resource box loses them.
function removeHyphensFromVerse(v) {
	var words = verseWords(v);
	for (var i = 0; i < words.length; i++)
		words[i].textContent = words[i].textContent.replace(/\u00ad/g, '');
	return 'ok';
}

// Reserves a box before each item's verse for its resources, which Java draws over the boxes.
// Answers the JSON text [{"id":<resource id>,"x":<viewport x>,"y":<document y>}, ...].
function addResources(items) {
	var placed = [];
	for (var i = 0; i < items.length; i++) {
		var item = items[i];
		var box = document.createElement('div');
		box.className = item['class'];
		box.style.width = item.width;
		box.style.height = item.height;
		for (var j = 0; j < item.resources.length; j++) {
			var resource = item.resources[j];
			var image = document.createElement('div');
			image.className = resource['class'];
			image.style.width = resource.width;
			image.style.height = resource.height;
			box.appendChild(image);
		}
		var verse = document.getElementById('v' + item.verse);
		verse.parentNode.insertBefore(box, verse);

		for (var k = 0; k < item.resources.length; k++) {
			var r = box.childNodes[k].getBoundingClientRect();
			placed.push({ id: item.resources[k].id, x: Math.round(r.left), y: Math.round(r.top + window.pageYOffset) });
		}
	}
	return JSON.stringify(placed);
}

// Shows whether the reading-plan item of this page is done, on its "complete" link.
function markComplete(done) {
	var spans = document.querySelectorAll('span[href="complete"]');
	for (var i = 0; i < spans.length; i++) {
		if (done == 1)
			spans[i].classList.add('complete');
		else
			spans[i].classList.remove('complete');
	}
	return 'ok';
}

// Study notes (blocks .v with the id v<verse>): scrolls to the note of verse v, or to the last
// one before it.
function scrollToVerse(v) {
	var notes = document.getElementsByClassName('v');
	for (var i = notes.length - 1; i >= 0; i--) {
		if (parseInt(notes[i].id.substring(1)) <= v) {
			notes[i].scrollIntoView();
			break;
		}
	}
	return 'ok';
}

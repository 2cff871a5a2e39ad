// 政治书目页：从数据节点(get_args 的 data_id)读出书目，显示每本书的状态；
// 已在本地的书打开它的页面，未下载的书开始下载，可更新的书下载新版
(function () {
	var bridge = window.bridgeAndroid;
	var STATUS_TEXT = ['未下载', '下载中', '解压中', '已下载', '可更新', '需要升级应用'];

	function getParam(name) {
		var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
		return m ? decodeURIComponent(m[1]) : '';
	}

	function isLocal(book) {
		return !!bridge.getPagePathById(book.page_id);
	}

	// 书的状态: getBookStatus 返回 "状态序号[##更新信息]"
	function statusOf(book) {
		var status = bridge.getBookStatus(book.id).split('##')[0];
		if (isLocal(book) && (status === '0' || status === '3')) { // 本地的书显示已下载，可更新、下载新版中、需要升级应用除外
			return '已下载';
		}
		if (status === '1') {
			return '下载中 ' + (bridge.getDownloadProgress(book.id) || '0') + '%';
		}
		if (status === '2') {
			return '解压中 ' + bridge.getAnalyzeProgress(book.id) + '%';
		}
		return STATUS_TEXT[status] || '';
	}

	function openBook(book) {
		var status = bridge.getBookStatus(book.id).split('##')[0];
		if (isLocal(book) && status !== '4') {
			bridge.openKnowledgePage(book.page_id, '&data_id=' + book.id + '&query_id=top_page&', '{}');
		} else if (status === '0' || status === '4') {
			bridge.getRemoteData(book.id);
		}
	}

	function render(books) {
		var ul = document.getElementById('books');
		ul.innerHTML = '';
		books.forEach(function (book) {
			var li = document.createElement('li');
			li.innerHTML = '<span class="status"></span><div class="name"></div><div class="desc"></div>';
			li.querySelector('.name').textContent = book.name;
			li.querySelector('.desc').textContent = book.desc;
			li.querySelector('.status').textContent = statusOf(book);
			li.onclick = function () { openBook(book); };
			ul.appendChild(li);
		});
	}

	var data = JSON.parse(bridge.getDataById(getParam('data_id')) || '{"books":[]}');
	render(data.books);
	// 回到本页时刷新状态（下载进度）
	setInterval(function () { render(data.books); }, 2000);

	document.getElementById('search').onclick = function () {
		bridge.openSearch();
	};
})();

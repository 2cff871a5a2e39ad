// 书的页面：按 get_args 从书的数据节点读出一项(getDataByIdAndQueryId)
// 书的首页(query_id=top_page)列出各章，章列出知识点；从搜索进入时显示 topic_query_id 对应的章并标出编码为 query_id 的知识点
(function () {
	var bridge = window.bridgeAndroid;

	function getParam(name) {
		var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
		return m ? decodeURIComponent(m[1]) : '';
	}

	var dataId = getParam('data_id');
	var queryId = getParam('query_id') || 'top_page';
	var hitCode = '';
	if (getParam('topic_query_id')) {
		dataId = getParam('topic_id');
		hitCode = queryId;
		queryId = getParam('topic_query_id');
	}

	var item = JSON.parse(bridge.getDataByIdAndQueryId(dataId, queryId) || '{}');
	document.getElementById('title').textContent = item.title || '';
	var ul = document.getElementById('list');

	(item.chapters || []).forEach(function (chapter) {
		var li = document.createElement('li');
		li.textContent = chapter.title;
		li.onclick = function () {
			bridge.openKnowledgePage(bridge.getPageId(), '&data_id=' + dataId + '&query_id=' + chapter.query_id + '&', '{}');
		};
		ul.appendChild(li);
	});

	(item.points || []).forEach(function (point) {
		var li = document.createElement('li');
		li.innerHTML = '<span class="code"></span><span class="title"></span><div class="content"></div>';
		li.querySelector('.code').textContent = point.code;
		li.querySelector('.title').textContent = point.title;
		li.querySelector('.content').textContent = point.content;
		if (point.code === hitCode) {
			li.className = 'hit';
			setTimeout(function () { li.scrollIntoView(); }, 0);
		}
		ul.appendChild(li);
	});
})();

// 由 StatisticsFragment 经 BridgeWebView 的 callHandler("refreshChart", data) 调用：
// data 为 JSON 文本 {"categories":[...],"series":[{"data":笔数},{"data":金额}]}
function drawChart(chart) {
    var canvas = document.getElementById('chart');
    var ratio = window.devicePixelRatio || 1;
    var w = canvas.clientWidth, h = canvas.clientHeight;
    canvas.width = w * ratio;
    canvas.height = h * ratio;
    var ctx = canvas.getContext('2d');
    ctx.scale(ratio, ratio);
    ctx.clearRect(0, 0, w, h);
    var labels = chart.categories || [];
    var colors = ['#1E90FF', '#FF8C00'];
    var left = 30, right = w - 30, top = 10, bottom = h - 30;
    var n = labels.length;
    var x = function (i) { return n > 1 ? left + (right - left) * i / (n - 1) : (left + right) / 2; };
    ctx.strokeStyle = '#ccc';
    ctx.beginPath();
    ctx.moveTo(left, bottom);
    ctx.lineTo(right, bottom);
    ctx.stroke();
    // 横轴标签：太密时隔几个画一个
    ctx.fillStyle = '#666';
    ctx.textAlign = 'center';
    var step = Math.max(1, Math.ceil(n * 40 / (right - left)));
    for (var i = 0; i < n; i += step) {
        ctx.fillText(labels[i], x(i), bottom + 14);
    }
    // 两条折线各用自己的纵向比例（笔数在左，金额在右）
    for (var s = 0; s < 2; s++) {
        var data = (chart.series && chart.series[s] && chart.series[s].data) || [];
        var max = 0;
        for (var j = 0; j < data.length; j++) max = Math.max(max, Number(data[j]) || 0);
        if (max <= 0) max = 1;
        ctx.fillStyle = colors[s];
        ctx.textAlign = s === 0 ? 'right' : 'left';
        ctx.fillText(String(max), s === 0 ? left - 3 : right + 3, top + 8);
        ctx.strokeStyle = colors[s];
        ctx.beginPath();
        for (j = 0; j < data.length; j++) {
            var y = bottom - (bottom - top) * (Number(data[j]) || 0) / max;
            if (j === 0) ctx.moveTo(x(j), y); else ctx.lineTo(x(j), y);
        }
        ctx.stroke();
        for (j = 0; j < data.length; j++) {
            ctx.fillRect(x(j) - 1.5, bottom - (bottom - top) * (Number(data[j]) || 0) / max - 1.5, 3, 3);
        }
    }
}
var lastChart;
window.bridgeHandlers = {
    refreshChart: function (data) {
        lastChart = JSON.parse(data);
        drawChart(lastChart);
    }
};
// 隐藏时宽度为 0，显示或改变大小后按最后一次的数据重画
window.onresize = function () {
    if (lastChart) drawChart(lastChart);
};

INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'Baidu', 'http://www.baidu.com', 0, 0, 0, 0, 1, 'fastlink_baidu');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'QQ', 'http://www.qq.com', 0, 1, 0, 0, 1, 'fastlink_qq');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'Sohu', 'http://www.sohu.com', 0, 2, 0, 0, 1, 'fastlink_sohu');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'ifeng', 'http://www.ifeng.com', 0, 3, 0, 0, 1, 'fastlink_ifeng');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'Weibo', 'http://weibo.com', 0, 4, 0, 0, 1, 'fastlink_weibo');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'Youku', 'http://www.youku.com', 0, 5, 0, 0, 1, 'fastlink_youku');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'iQiyi', 'http://www.iqiyi.com', 0, 6, 0, 0, 1, 'fastlink_qiyi');
INSERT INTO fastlink (parent_id, title, url, folder, order_index, deleted, modified, is_initiallize, touch_icon_path) VALUES (0, 'Taobao', 'http://www.taobao.com', 0, 7, 0, 0, 1, 'fastlink_taobao');

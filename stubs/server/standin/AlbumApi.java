// Stands in for the backend's album side: upload tokens, picture and video folders, registering
// uploaded files (with the space they use), listing, moving, deleting to the recycle bin,
// restoring and deleting for good. Part of BackendServer.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.BackendServer.Account;
import standin.BackendServer.CloudFile;
import standin.BackendServer.Folder;
import standin.BackendServer.Req;

import static standin.BackendServer.ok;
import static standin.BackendServer.reply;

class AlbumApi {
    private static final int PAGE = 100;

    static void register(final BackendServer s) {
        s.user("DDXMGetToken", q -> ok(new JSONObject(true).fluentPut("UpTokenPic", BackendServer.upToken("album-pic"))
                .fluentPut("UpTokenVideo", BackendServer.upToken("album-video")).fluentPut("UpTokenID", q.user.id)));
        s.user("DDAXMGetFolderList", q -> {
            JSONArray list = new JSONArray();
            for (Folder f : s.folders) {
                if (f.owner.equals(q.user.id) && f.type == q.num("type")) {
                    list.add(folderJson(s, f));
                }
            }
            boolean expired = q.user.expired == 1;
            return ok(list).fluentPut("ext", expired ? "您的会员已过期，相册暂时无法打开，续费后即可恢复。" : "")
                    .fluentPut("ext1", expired ? "会员已过期" : "").fluentPut("ext2", expired ? "立即续费" : "")
                    .fluentPut("ext5", q.user.expired);
        });
        s.user("XMAddFolder", q -> {
            String name = q.text("foldername");
            if (name.isEmpty() || named(s, q, name) != null) {
                return reply(0, name.isEmpty() ? "请输入相册名称" : "相册名称已存在");
            }
            newFolder(s, q.user, q.num("type"), name, false);
            return reply(1, "创建成功");
        });
        s.user("XMEditFolder", q -> {
            Folder f = find(s, q.user, q.num("folderid"));
            if (f == null) {
                return reply(0, "相册不存在");
            }
            if (q.get("key").equals("pic")) {
                if (!s.hasStored(q.get("value1"))) {
                    return reply(0, "封面上传失败");
                }
                f.cover = q.get("value1");
            } else {
                Folder same = named(s, q, q.text("value1"));
                if (q.text("value1").isEmpty() || same != null && same != f) {
                    return reply(0, q.text("value1").isEmpty() ? "请输入相册名称" : "相册名称已存在");
                }
                f.name = q.text("value1");
            }
            return reply(1, "修改成功");
        });
        s.user("XMDelFolder", q -> {
            Folder f = find(s, q.user, q.num("folderid"));
            if (f == null || f.isDefault) {
                return reply(0, f == null ? "相册不存在" : "默认相册不能删除");
            }
            // its files go to the recycle bin
            for (CloudFile c : s.files) {
                if (c.folder == f.id) {
                    c.recycled = true;
                }
            }
            s.folders.remove(f);
            return reply(1, "删除成功");
        });

        s.user("DDAXMGetPicList", q -> list(s, q, 0, false));
        s.user("DDAXMGetVideoList", q -> list(s, q, 1, false));
        s.user("DDXMGetPicRecycle", q -> list(s, q, 0, true));
        s.user("DDXMGetVideoRecycle", q -> list(s, q, 1, true));
        // a picture's thumbnail is its key with "DD.320"; a video's is "key"; audio has none
        s.user("DDAXMAddPic", q -> add(s, q, 0, 0, q.get("key"), q.get("key").replace("DD.", "DD.320"), "picsize", null));
        s.user("DDAXMAddVideo", q -> add(s, q, 1, 0, q.get("key2"), q.get("key"), "videosize", "videosec"));
        s.user("DDAXMAddAudio", q -> add(s, q, 1, 1, q.get("key3"), "", "audiosize", "audiosec"));

        s.user("XMMoveFile", q -> {
            Folder to = find(s, q.user, q.num("idto"));
            if (to == null || to.type != q.num("type")) {
                return reply(0, "目标相册不存在");
            }
            for (CloudFile c : chosen(s, q, false)) {
                if (c.folder == q.num("idfrom")) {
                    c.folder = to.id;
                }
            }
            return reply(1, "移动成功");
        });
        s.user("XMDelFile", q -> {
            for (CloudFile c : chosen(s, q, false)) {
                if (c.folder == q.num("folderid")) {
                    c.recycled = true;
                }
            }
            return ok(s.available(q.user)).fluentPut("des", "已移至回收站");
        });
        s.user("XMRestRecycle", q -> {
            for (CloudFile c : chosen(s, q, true)) {
                if (find(s, q.user, c.folder) == null) {
                    c.folder = defaultFolder(s, q.user, c.type).id;
                }
                c.recycled = false;
            }
            return ok(s.available(q.user)).fluentPut("des", "恢复成功");
        });
        s.user("XMDelRecycle", q -> {
            for (CloudFile c : chosen(s, q, true)) {
                s.files.remove(c);
                q.user.usedKb -= c.sizeKb;
                s.dropStored(c.key);
                s.dropStored(c.thumb);
            }
            return reply(1, "已彻底删除");
        });
    }

    static void newFolder(BackendServer s, Account a, int type, String name, boolean isDefault) {
        Folder f = new Folder();
        f.id = s.nextId();
        f.owner = a.id;
        f.type = type;
        f.name = name;
        f.isDefault = isDefault;
        s.folders.add(f);
    }

    private static Folder find(BackendServer s, Account a, int id) {
        for (Folder f : s.folders) {
            if (f.id == id && f.owner.equals(a.id)) {
                return f;
            }
        }
        return null;
    }

    private static Folder defaultFolder(BackendServer s, Account a, int type) {
        for (Folder f : s.folders) {
            if (f.isDefault && f.type == type && f.owner.equals(a.id)) {
                return f;
            }
        }
        return null;
    }

    /** The user's folder of the call's "type" with that name. */
    private static Folder named(BackendServer s, Req q, String name) {
        for (Folder f : s.folders) {
            if (f.name.equals(name) && f.type == q.num("type") && f.owner.equals(q.user.id)) {
                return f;
            }
        }
        return null;
    }

    /** The user's files of the call's "type" and "id" list, in the recycle bin or not. */
    private static List<CloudFile> chosen(BackendServer s, Req q, boolean recycled) {
        List<CloudFile> list = new ArrayList<>();
        for (CloudFile c : s.files) {
            if (q.ids().contains(c.id) && c.owner.equals(q.user.id) && c.type == q.num("type") && c.recycled == recycled) {
                list.add(c);
            }
        }
        return list;
    }

    /** A folder's files (page "pagenum" of 100 when "ispage" is 1), or the recycle bin; newest first. */
    private static JSONObject list(BackendServer s, Req q, int type, boolean recycled) {
        JSONArray list = new JSONArray();
        int skip = q.get("ispage").equals("1") ? q.num("pagenum") * PAGE : 0;
        for (int i = s.files.size() - 1; i >= 0; i--) {
            CloudFile c = s.files.get(i);
            if (c.owner.equals(q.user.id) && c.type == type && c.recycled == recycled
                    && (recycled || c.folder == q.num("folderid")) && skip-- <= 0
                    && (list.size() < PAGE || !q.get("ispage").equals("1"))) {
                list.add(fileJson(s, c));
            }
        }
        return ok(list);
    }

    /** Registers an uploaded file in its folder (0 or a folder that is gone: the default one). */
    private static JSONObject add(BackendServer s, Req q, int type, int kind, String key, String thumb, String size, String sec) {
        if (key.isEmpty() || !s.hasStored(key)) {
            return reply(0, "文件上传未完成");
        }
        Folder f = find(s, q.user, q.num("folderid"));
        if (f == null || f.type != type) {
            f = defaultFolder(s, q.user, type);
        }
        long kb = Math.max(0, q.num(size));
        if (q.user.usedKb + kb > q.user.totalKb) {
            return reply(0, "空间不足");
        }
        CloudFile c = new CloudFile();
        c.id = s.nextId();
        c.owner = q.user.id;
        c.folder = f.id;
        c.type = type;
        c.kind = kind;
        c.name = q.get("key1");
        c.key = key;
        c.thumb = thumb;
        c.sizeKb = kb;
        c.sec = sec == null ? 0 : Math.max(0, q.num(sec));
        s.files.add(c);
        q.user.usedKb += kb;
        JSONObject file = fileJson(s, c);
        return ok(s.available(q.user).fluentPut("FileID", c.id).fluentPut("FolderID", f.id)
                .fluentPut("FileName", file.get("FileNameNew")).fluentPut("Pic", file.get("PicNew")));
    }

    /** The cover is the one set, else the thumbnail of the newest file that has one. */
    private static JSONObject folderJson(BackendServer s, Folder f) {
        int count = 0;
        long used = 0;
        String cover = f.cover;
        for (CloudFile c : s.files) {
            if (c.folder == f.id && !c.recycled) {
                count++;
                used += c.sizeKb;
                if (f.cover.isEmpty() && !c.thumb.isEmpty()) {
                    cover = c.thumb;
                }
            }
        }
        return new JSONObject(true).fluentPut("FolderID", f.id).fluentPut("FolderName", f.name).fluentPut("Count", count)
                .fluentPut("IsDefault", f.isDefault ? 1 : 0).fluentPut("PicNew", s.url(cover))
                .fluentPut("PicType", f.type).fluentPut("Used", used);
    }

    /** A picture's FileNameNew is its thumbnail URL (the app drops "320" for the full one). */
    private static JSONObject fileJson(BackendServer s, CloudFile c) {
        return new JSONObject(true).fluentPut("FileID", c.id).fluentPut("FolderID", c.folder).fluentPut("LocalName", c.name)
                .fluentPut("FileNameNew", s.url(c.type == 0 ? c.thumb : c.key)).fluentPut("PicNew", s.url(c.thumb))
                .fluentPut("FileSec", c.type == 0 ? "" : String.format("%02d:%02d", c.sec / 60, c.sec % 60))
                .fluentPut("FileSize", c.sizeKb).fluentPut("Type", c.kind);
    }
}

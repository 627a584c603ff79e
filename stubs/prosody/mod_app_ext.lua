-- Prosody module for what the app's changed Smack expects of its server beyond a stock one:
-- serverReply acks, clientReply swallowed, the sender and time stamped on chat messages in the
-- app's <fields xmlns='cz:msg'> child, the cz_last (last seen) and cz_badge IQs, and the connect IQs cc_overview and cc_breakdown.
local st = require "util.stanza";
local json = require "util.json";
local jid = require "util.jid";
local now = require "util.time".now;
local user_exists = require "core.usermanager".user_exists;
local core_post_stanza = prosody.core_post_stanza;

local FIELDS = "cz:msg";
local last_seen = module:open_store("app_last");

local function ms() return string.format("%.0f", now() * 1000); end

-- Sets one child of the message's fields element (made if missing); keep=true leaves a present one.
local function set_field(stanza, name, value, keep)
	local fields = stanza:get_child("fields", FIELDS);
	if not fields then
		fields = st.stanza("fields", { xmlns = FIELDS });
		stanza:add_direct_child(fields);
	end
	local present = false;
	fields:maptags(function (tag)
		if tag.name ~= name then return tag; end
		present = true;
		if keep then return tag; end
	end);
	if not (present and keep) then fields:add_direct_child(st.stanza(name):text(value)); end
end

-- clientReply acks of received messages end here.
local function drop_client_reply(event)
	if event.stanza.attr.type == "clientReply" then return true; end
end

-- A client's chat message: stamp sender and ts, route it, then ack it to the sender with serverReply.
local function route_and_ack(event)
	local origin, stanza = event.origin, event.stanza;
	local t = stanza.attr.type;
	if t ~= "chat" and t ~= "groupchat" then return; end
	set_field(stanza, "sender", origin.username .. "@" .. origin.host);
	set_field(stanza, "ts", ms(), true);
	local to = stanza.attr.to;
	local node, host = jid.split(to);
	core_post_stanza(origin, stanza);
	if stanza.attr.id and not (node and host == module.host and not user_exists(node, host)) then
		origin.send(st.message({ to = origin.full_jid, from = module.host, type = "serverReply", id = stanza.attr.id })
			:tag("fields", { xmlns = FIELDS }):text_tag("ts", ms()));
	end
	return true;
end

for _, to_type in ipairs({ "bare", "full", "host" }) do
	module:hook("pre-message/" .. to_type, drop_client_reply, 100);
	module:hook("pre-message/" .. to_type, route_and_ack, -100);
end

-- Last seen: the time the last resource of a user went away.
module:hook("resource-unbind", function(event)
	local session = event.session;
	local user = session.username;
	local sessions = prosody.bare_sessions[user .. "@" .. module.host];
	if not (sessions and next(sessions.sessions)) then
		last_seen:set(user, { time = os.time() });
	end
end);

-- <query xmlns='cz_last'>{"user_ids":[..]}</query> -> <query xmlns='cz_last'/><result code='200'>{"user_ids":{id:{..}}}</result>
module:hook("iq-get/host/cz_last:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local request = json.decode(stanza.tags[1]:get_text() or "");
	if type(request) ~= "table" or type(request.user_ids) ~= "table" then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "Expected {\"user_ids\":[..]}"));
		return true;
	end
	local users = {};
	for _, id in ipairs(request.user_ids) do
		id = tostring(id);
		local node = jid.split(id) or id;
		local sessions = prosody.bare_sessions[node .. "@" .. module.host];
		local online = sessions and next(sessions.sessions) ~= nil;
		local seen = not online and last_seen:get(node);
		users[id] = { user_id = id, status = online and "online" or "offline",
			time = online and os.time() or (seen and seen.time) or 0 };
	end
	origin.send(st.reply(stanza):tag("query", { xmlns = "cz_last" }):up()
		:tag("result", { code = "200", text = "OK" }):text(json.encode({ user_ids = users })));
	return true;
end);

-- <query xmlns='cz_badge'/> (set, to the own account): there is no push badge here, so just an empty result.
local function clear_badge(event)
	event.origin.send(st.reply(event.stanza));
	return true;
end
module:hook("iq-set/self/cz_badge:query", clear_badge);
module:hook("iq-set/bare/cz_badge:query", clear_badge);
module:hook("iq-set/host/cz_badge:query", clear_badge);

-- The connect IQs: <query xmlns='cc_overview'/> (users per country) and <query xmlns='cc_breakdown'>
-- <country>..</country><page>..</page></query> (a page of a country's users) -> the query echoed and
-- <result>JSON</result>, the JSON from the stub server's /_xmpp routes (option app_stub_url).
local http = require "net.http";
local stub_url = module:get_option_string("app_stub_url", "http://localhost:18080");

local function answer_from_stub(ns, path)
	return function(event)
		local origin, stanza = event.origin, event.stanza;
		http.request(stub_url .. path(stanza.tags[1]), {}, function(body, code)
			if code ~= 200 then
				origin.send(st.error_reply(stanza, "wait", "service-unavailable", "stub server: " .. tostring(code)));
				return;
			end
			origin.send(st.reply(stanza):tag("query", { xmlns = ns }):up():tag("result"):text(body));
		end);
		return true;
	end
end

local function escape(s) return (s:gsub("[^%w]", function(c) return string.format("%%%02X", c:byte()); end)); end

module:hook("iq-get/host/cc_overview:query", answer_from_stub("cc_overview", function() return "/_xmpp/cc_overview"; end));
module:hook("iq-get/host/cc_breakdown:query", answer_from_stub("cc_breakdown", function(query)
	return "/_xmpp/cc_breakdown?country=" .. escape(query:get_child_text("country") or "ALL")
		.. "&page=" .. escape(query:get_child_text("page") or "1");
end));

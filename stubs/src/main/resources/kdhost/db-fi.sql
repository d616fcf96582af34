-- Stand-in for the host platform: the host's own tables on route fi that the given SQL names, with the columns it uses.
create table t_fr_glrrecbill (fid bigint, fbillno varchar(80));
create table t_fr_glrreccaventry (fid bigint, fsourcebillno varchar(80));
create table t_fr_receiptchangebill (fid bigint, fsourcebill bigint);

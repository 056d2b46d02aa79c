create table person (
  person_id varchar(100) primary key,
  lname varchar(100),
  fname varchar(100),
  mi varchar(10)
);

create table address (
  person_id varchar(100) primary key references person(person_id),
  institution varchar(200),
  email varchar(200),
  email1 varchar(200),
  phone varchar(100),
  fax varchar(100),
  url varchar(400),
  line1 varchar(200),
  line2 varchar(200),
  line3 varchar(200),
  line4 varchar(200),
  line5 varchar(200),
  country varchar(100),
  zip_postalcode varchar(40),
  street varchar(200),
  city varchar(100),
  state_province varchar(100),
  role varchar(200),
  note varchar(4000),
  date_entered timestamp,
  date_modified timestamp,
  host_modified varchar(200),
  user_modified varchar(100)
);

create table account (
  person_id varchar(100) primary key references person(person_id),
  user_id varchar(100) unique,
  pwd varchar(200),
  enc_pwd varchar(200),
  host_created varchar(200),
  status varchar(20),
  date_created timestamp,
  date_modified timestamp,
  host_modified varchar(200),
  user_created varchar(100),
  user_modified varchar(100),
  admin_note varchar(4000),
  auth_token varchar(200)
);

create sequence account_change_hist_id_seq;

create table account_change_history (
  change_id varchar(40) primary key,
  person_id varchar(100),
  user_id_was varchar(100),
  user_id_is varchar(100),
  user_id_chg char(1),
  pwd_was varchar(200),
  pwd_is varchar(200),
  pwd_chg char(1),
  status_was varchar(20),
  status_is varchar(20),
  status_chg char(1),
  admin_note_was varchar(4000),
  admin_note_is varchar(4000),
  admin_note_chg char(1),
  host_created varchar(200),
  date_created timestamp,
  user_created varchar(100),
  host_addr_mod varchar(200),
  host_ip_mod varchar(200),
  session_id_mod varchar(200),
  person_id_mod varchar(100),
  change_date timestamp
);

create table access_group (
  group_name varchar(100) primary key
);

create table access_group_person (
  group_name varchar(100) references access_group(group_name),
  person_id varchar(100),
  primary key (group_name, person_id)
);

create table access_group_subgroup (
  group_name varchar(100),
  subgroup varchar(100)
);

create view group_membership as
  select g.group_name, p.person_id
  from access_group g left join access_group_person p on g.group_name = p.group_name;

create table login (
  person_id varchar(100),
  success char(1),
  login_date timestamp,
  session_id varchar(200),
  host_ip varchar(200),
  host_name varchar(200)
);

create table persistent_session (
  id varchar(200) primary key,
  access_time number
);

create sequence email_seq;

create table email_queue (
  mail_id number primary key,
  person_id varchar(100),
  mail_to varchar(4000),
  mail_cc varchar(4000),
  mail_from varchar(400),
  subject varchar(4000),
  body clob,
  mail_host varchar(200),
  date_created timestamp
);

create table maillist (
  listname varchar(100) primary key
);

create table maillist_person (
  listname varchar(100),
  person_id varchar(100),
  email char(1),
  email1 char(1),
  primary key (listname, person_id)
);

create table maillist_misc (
  listname varchar(100),
  email varchar(400)
);

insert into access_group values ('admin');
insert into access_group values ('maillist_admin');
insert into access_group values ('doc_originator');
insert into access_group values ('doc_sandbox');
insert into access_group values ('public')

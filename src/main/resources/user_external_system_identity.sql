create table user_external_system_identity (
    user_entity_id varchar(36) not null,
    external_system_type varchar(50),
    external_system_channel varchar(50),
    external_system_entity_id varchar(255)
);

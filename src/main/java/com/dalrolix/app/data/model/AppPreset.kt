/*
 * Holds the catalogue of industry presets and writes a chosen preset onto order form and client
 * form settings. Each entry pairs a PresetText label with two lists of PresetText field labels and
 * a PresetToggles value. The two applyTo overloads return a copy of the given settings. The order
 * form copy takes six flags from the toggles, and the client form copy takes clientAddress and
 * clientNotes. In both, customFields is replaced wholesale by the preset's list converted for the
 * chosen AppLanguage, so custom fields the user had before are dropped rather than merged, while
 * settings properties not named in copy keep their values. The companion checks every entry's list
 * sizes and label lengths, and sortedByLabel orders entries for display with NONE first.
 */
package com.dalrolix.app.data.model

/**
 * Ready configurations per industry/business type. Applying one overwrites
 * the order and client form settings with the preset's toggles and custom
 * fields.
 *
 * Each field label is a [PresetText] (`ru` / `en` / `zh` side by side) and
 * must be at most 20 characters in every language, with at most 12 fields
 * per list. The companion's `init` checks this at class-load time, so a
 * preset that breaks the limits fails fast on startup.
 */
enum class AppPreset(
    val label: PresetText,
    val orderFields: List<PresetText>,
    val clientFields: List<PresetText>,
    val toggles: PresetToggles = PresetToggles(),
) {

    /**
     * Both lists are empty and toggles falls back to the constructor default PresetToggles().
     * Applying NONE is therefore not a no-op: applyTo still copies those default flags over the
     * current settings and sets customFields to whatever toCustomFields makes of an empty list.
     * sortedByLabel puts this entry first in every language, whatever its label text.
     */
    NONE(
        label = PresetText("Без пресета", "No preset", "无预设"),
        orderFields = emptyList(),
        clientFields = emptyList(),
    ),

    /**
     * This entry has 7 order and 5 client fields, both under the per-list cap of 12. Its longest
     * label is 'Контакт на объекте' at 18 characters, spaces included. It uses the shared SiteWork
     * toggles, as do REPAIR, AUTO, PLUMBING, FURNITURE and PC_REPAIR, so editing SiteWork changes
     * all six presets at once.
     */
    CONSTRUCTION(
        label = PresetText("Строительство", "Construction", "建筑施工"),
        orderFields = listOf(
            PresetText("Объект", "Site name", "项目名称"),
            PresetText("Адрес объекта", "Site address", "工地地址"),
            PresetText("Этап работ", "Work stage", "施工阶段"),
            PresetText("Вид работ", "Work type", "施工内容"),
            PresetText("Площадь, м²", "Area, m²", "面积 m²"),
            PresetText("Бригада", "Crew", "施工班组"),
            PresetText("Срок сдачи", "Handover date", "交付日期"),
        ),
        clientFields = listOf(
            PresetText("Тип объекта", "Property type", "物业类型"),
            PresetText("Прораб", "Foreman", "工长"),
            PresetText("Контакт на объекте", "Site contact", "现场联系人"),
            PresetText("Допуск", "Site access", "进场许可"),
            PresetText("Парковка", "Parking", "停车"),
        ),
        toggles = SiteWork,
    ),

    /**
     * With 8 order fields this list is 4 below the cap of 12 that the companion checks. 'Серийный
     * номер' and 'Included items' are 14 characters each. The pair 'Выезд'/'On-site visit' maps to
     * '上门' here but to '外出妆造' in BEAUTY, because each PresetText is an independent triple, not a
     * lookup by one language.
     */
    REPAIR(
        label = PresetText("Ремонт техники", "Appliance repair", "家电维修"),
        orderFields = listOf(
            PresetText("Техника", "Appliance", "设备"),
            PresetText("Бренд и модель", "Brand / model", "品牌型号"),
            PresetText("Серийный номер", "Serial number", "序列号"),
            PresetText("Неисправность", "Fault", "故障"),
            PresetText("Код ошибки", "Error code", "故障码"),
            PresetText("Диагностика", "Diagnosis", "诊断"),
            PresetText("Комплектация", "Included items", "随附物品"),
            PresetText("Выезд", "On-site visit", "上门"),
        ),
        clientFields = listOf(
            PresetText("Год покупки", "Year bought", "购买年份"),
            PresetText("Где куплено", "Bought at", "购买渠道"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Время доступа", "Access hours", "可上门时段"),
        ),
        toggles = SiteWork,
    ),

    /**
     * 'VIN' is the same text in ru and en, and zh 'VIN码' mixes scripts yet counts as 4 characters
     * under String.length. 'Как обслуживать' is 15 characters. Toggles are the shared SiteWork
     * value.
     */
    AUTO(
        label = PresetText("Автосервис", "Auto service", "汽车服务"),
        orderFields = listOf(
            PresetText("Марка и модель", "Make and model", "品牌型号"),
            PresetText("Госномер", "Plate", "车牌"),
            PresetText("VIN", "VIN", "VIN码"),
            PresetText("Пробег, км", "Mileage, km", "里程 km"),
            PresetText("Жалоба", "Customer issue", "客户描述"),
            PresetText("Работы", "Work done", "维修项目"),
            PresetText("Следующее ТО", "Next service", "下次保养"),
        ),
        clientFields = listOf(
            PresetText("Год выпуска", "Year", "年份"),
            PresetText("Кузов / цвет", "Body / color", "车身颜色"),
            PresetText("Страховка", "Insurance", "保险"),
            PresetText("Как обслуживать", "Service notes", "保养偏好"),
        ),
        toggles = SiteWork,
    ),

    /**
     * Only the field labels are length-checked, not the preset label 'Сантехник/электрик'. The
     * client labels 'Код домофона' and 'Время доступа' repeat texts also used in REPAIR, FURNITURE
     * and PC_REPAIR. Those are separate PresetText values, so changing one entry's text leaves the
     * others unchanged.
     */
    PLUMBING(
        label = PresetText("Сантехник/электрик", "Plumber & electric", "水电维修"),
        orderFields = listOf(
            PresetText("Вид работ", "Job type", "工种"),
            PresetText("Система", "System", "系统"),
            PresetText("Помещение", "Room", "房间"),
            PresetText("Проблема", "Problem", "问题"),
            PresetText("Срочность", "Urgency", "紧急程度"),
            PresetText("Отключение воды", "Water shutoff", "是否停水"),
            PresetText("Повторный визит", "Return visit", "回访"),
        ),
        clientFields = listOf(
            PresetText("Этаж", "Floor", "楼层"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Тип жилья", "Home type", "房屋类型"),
            PresetText("Время доступа", "Access hours", "可上门时段"),
            PresetText("Стояк / щиток", "Riser / panel", "立管电箱"),
        ),
        toggles = SiteWork,
    ),

    /**
     * This entry has 6 order and 5 client fields. 'Чего не трогать' is 15 characters. Toggles are
     * the shared HomeVisitRetail value, which CLEANING shares with MASSAGE, FOOD and FLORIST, so
     * editing it changes all four.
     */
    CLEANING(
        label = PresetText("Клининг", "Cleaning", "保洁"),
        orderFields = listOf(
            PresetText("Тип уборки", "Cleaning type", "保洁类型"),
            PresetText("Площадь, м²", "Area, m²", "面积 m²"),
            PresetText("Комнат", "Rooms", "房间数"),
            PresetText("Частота", "Frequency", "频次"),
            PresetText("Окна", "Windows", "窗户"),
            PresetText("Ключи / доступ", "Keys / access", "钥匙门禁"),
        ),
        clientFields = listOf(
            PresetText("Тип жилья", "Home type", "房屋类型"),
            PresetText("Животные", "Pets", "宠物"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Парковка", "Parking", "停车"),
            PresetText("Чего не трогать", "Do not touch", "勿动物品"),
        ),
        toggles = HomeVisitRetail,
    ),

    /**
     * Toggles are the shared StudioRetail value, used by eight entries: BEAUTY, HAIR, NAILS,
     * GROOMING, PHOTO, DETAILING, LASH_BROWS and COSMETOLOGY. The 6 order and 4 client fields stay
     * well inside the cap of 12.
     */
    BEAUTY(
        label = PresetText("Макияж и бьюти", "Makeup & beauty", "美妆造型"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Повод", "Occasion", "场合"),
            PresetText("Локация", "Location", "地点"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Образ", "Look", "妆造"),
            PresetText("Выезд", "On-site visit", "外出妆造"),
        ),
        clientFields = listOf(
            PresetText("Тип кожи", "Skin type", "肤质"),
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Тон кожи", "Skin tone", "肤色"),
            PresetText("Предпочтения", "Preferences", "偏好"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * This entry has 8 order and 5 client fields, 13 in total. That passes because the cap of 12
     * is checked on each list separately, not on the sum. 'Preferred artist' is 16 characters. In
     * NAILS and LASH_BROWS the same ru/en pair carries a different zh text.
     */
    HAIR(
        label = PresetText("Парикмахер", "Hair salon", "美发"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Длина волос", "Hair length", "发长"),
            PresetText("Краска", "Color used", "染膏"),
            PresetText("Формула цвета", "Color formula", "配色方案"),
            PresetText("Мастер", "Stylist", "发型师"),
            PresetText("Укладка", "Styling", "造型"),
            PresetText("Уход", "Treatment", "护理"),
            PresetText("Следующий визит", "Next visit", "下次到店"),
        ),
        clientFields = listOf(
            PresetText("Тип волос", "Hair type", "发质"),
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Последний цвет", "Last color", "上次颜色"),
            PresetText("Пожелания", "Wishes", "期望"),
            PresetText("Любимый мастер", "Preferred artist", "指定发型师"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * There are 8 order fields, again 13 in total with the client list, and each list passes on
     * its own. 'Состояние ногтей' is 16 characters, the space included. Toggles are the shared
     * StudioRetail value.
     */
    NAILS(
        label = PresetText("Маникюр", "Nail studio", "美甲"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Форма", "Shape", "甲型"),
            PresetText("Длина", "Length", "甲长"),
            PresetText("Покрытие", "Finish", "甲油胶"),
            PresetText("Дизайн", "Design", "款式"),
            PresetText("Цвет", "Color", "颜色"),
            PresetText("Срок носки", "Wear time", "维持时长"),
            PresetText("Мастер", "Technician", "美甲师"),
        ),
        clientFields = listOf(
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Любимый цвет", "Favorite color", "常用色"),
            PresetText("Форма ногтей", "Usual shape", "常用甲型"),
            PresetText("Состояние ногтей", "Nail condition", "甲面状况"),
            PresetText("Любимый мастер", "Preferred artist", "指定美甲师"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * 'Contraindications' is 17 characters, so this entry passes the companion check only while
     * CustomFieldNameMaxLength is at least 17. The same label also appears in TATTOO and
     * COSMETOLOGY. Toggles are the shared HomeVisitRetail value.
     */
    MASSAGE(
        label = PresetText("Массаж", "Massage", "按摩"),
        orderFields = listOf(
            PresetText("Вид массажа", "Massage type", "按摩类型"),
            PresetText("Зона", "Body area", "部位"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Интенсивность", "Intensity", "力度"),
            PresetText("Место", "Place", "地点"),
            PresetText("Выезд", "Home visit", "上门"),
        ),
        clientFields = listOf(
            PresetText("Противопоказания", "Contraindications", "禁忌"),
            PresetText("Давление", "Pressure", "力度偏好"),
            PresetText("Травмы", "Injuries", "伤病史"),
            PresetText("Пожелания", "Wishes", "期望"),
            PresetText("Беременность", "Pregnancy", "孕期"),
        ),
        toggles = HomeVisitRetail,
    ),

    /**
     * The client list (6) is longer than the order list (5). Both lists are counted and checked
     * separately. 'Species / breed' counts its spaces and slash and comes to 15 characters.
     */
    GROOMING(
        label = PresetText("Груминг", "Pet grooming", "宠物美容"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Стрижка", "Haircut", "造型"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Поведение", "Behavior", "性情"),
            PresetText("Когти / уши", "Nails / ears", "剪甲清耳"),
        ),
        clientFields = listOf(
            PresetText("Кличка", "Pet name", "宠物名"),
            PresetText("Вид / порода", "Species / breed", "种类品种"),
            PresetText("Возраст", "Age", "年龄"),
            PresetText("Вес, кг", "Weight, kg", "体重 kg"),
            PresetText("Прививки", "Vaccines", "疫苗"),
            PresetText("Особенности", "Special notes", "注意事项"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * The toggles are built inline. warranty and clientAddress are set to false and every other
     * PresetToggles parameter keeps its constructor default. So applyTo writes false into the
     * order form's warranty and the client form's address, and copies the default for the rest.
     * 'Сеанс №' counts '№' as a single character, 7 in all.
     */
    TATTOO(
        label = PresetText("Тату", "Tattoo studio", "纹身"),
        orderFields = listOf(
            PresetText("Стиль", "Style", "风格"),
            PresetText("Зона", "Placement", "部位"),
            PresetText("Размер, см", "Size, cm", "尺寸 cm"),
            PresetText("Сеанс №", "Session no.", "第几次"),
            PresetText("Цвет / ЧБ", "Color / B&W", "彩色或黑灰"),
            PresetText("Заживление", "Aftercare", "护理"),
            PresetText("Коррекция", "Touch-up", "补色"),
        ),
        clientFields = listOf(
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Тип кожи", "Skin type", "肤质"),
            PresetText("Согласие 18+", "18+ consent", "成年确认"),
            PresetText("Противопоказания", "Contraindications", "禁忌"),
        ),
        toggles = PresetToggles(
            warranty = false, clientAddress = false,
        ),
    ),

    /**
     * Four overrides are given here, all false: warranty, materials, attachments and
     * clientAddress. applyTo therefore turns off those three order form flags and the client
     * address. client, comment, scheduledDate and clientNotes come from the PresetToggles
     * defaults.
     */
    FITNESS(
        label = PresetText("Фитнес", "Fitness", "健身"),
        orderFields = listOf(
            PresetText("Тип занятия", "Session type", "课程类型"),
            PresetText("Программа", "Program", "训练计划"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Место", "Place", "地点"),
            PresetText("Нагрузка", "Intensity", "强度"),
            PresetText("Формат", "Format", "形式"),
            PresetText("План на неделю", "Weekly plan", "本周计划"),
        ),
        clientFields = listOf(
            PresetText("Цель", "Goal", "目标"),
            PresetText("Ограничения", "Limitations", "身体限制"),
            PresetText("Вес, кг", "Weight, kg", "体重 kg"),
            PresetText("Рост, см", "Height, cm", "身高 cm"),
            PresetText("Опыт", "Experience", "训练经验"),
            PresetText("Травмы", "Injuries", "伤病史"),
        ),
        toggles = PresetToggles(
            warranty = false, materials = false,
            attachments = false, clientAddress = false,
        ),
    ),

    /**
     * These overrides match TATTOO's (warranty and clientAddress false), but they form a separate
     * PresetToggles instance, so changing one leaves the other as it is. 'Emergency contact' is 17
     * characters. The lists hold 7 order and 6 client fields.
     */
    MEDICINE(
        label = PresetText("Медуслуги", "Clinic", "医疗服务"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Жалоба", "Chief complaint", "主诉"),
            PresetText("Врач", "Doctor", "医生"),
            PresetText("Кабинет", "Room", "诊室"),
            PresetText("Диагноз", "Diagnosis", "诊断"),
            PresetText("Назначения", "Prescription", "医嘱"),
            PresetText("Повторный приём", "Follow-up", "复诊"),
        ),
        clientFields = listOf(
            PresetText("Дата рождения", "Birth date", "出生日期"),
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Полис", "Insurance ID", "医保号"),
            PresetText("Хронические", "Chronic issues", "慢性病"),
            PresetText("Лекарства", "Medications", "用药"),
            PresetText("Контакт родных", "Emergency contact", "紧急联系人"),
        ),
        toggles = PresetToggles(
            warranty = false, clientAddress = false,
        ),
    ),

    /**
     * Toggles are the shared DeskDocs value, also used by ACCOUNTING, MARKETING, TRANSLATION and
     * TUTOR. 'Кризисный контакт' is 17 characters and 'Следующая сессия' is 16. 'Домашнее задание'
     * also appears in TUTOR as its own PresetText.
     */
    PSYCHOLOGY(
        label = PresetText("Психолог", "Therapy", "心理咨询"),
        orderFields = listOf(
            PresetText("Формат", "Format", "形式"),
            PresetText("Тема сессии", "Session topic", "本次主题"),
            PresetText("Сессия №", "Session no.", "第几次"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Домашнее задание", "Homework", "课后作业"),
            PresetText("Метод", "Approach", "方法"),
            PresetText("Следующая сессия", "Next session", "下次预约"),
        ),
        clientFields = listOf(
            PresetText("Запрос", "Main request", "咨询主题"),
            PresetText("Как удобнее", "Preferred way", "偏好形式"),
            PresetText("Частота", "Frequency", "频次"),
            PresetText("Кризисный контакт", "Crisis contact", "紧急联系人"),
            PresetText("Опыт терапии", "Therapy history", "咨询经历"),
        ),
        toggles = DeskDocs,
    ),

    /**
     * Toggles are the shared DeskOffice value, used only here and in REAL_ESTATE. 'Power of
     * attorney' is 17 characters, spaces included, and has to fit CustomFieldNameMaxLength like
     * every other field label.
     */
    LAW(
        label = PresetText("Юрист и адвокат", "Law practice", "法律服务"),
        orderFields = listOf(
            PresetText("Тип дела", "Case type", "案件类型"),
            PresetText("Номер дела", "Case number", "案号"),
            PresetText("Суд", "Court", "法院"),
            PresetText("Этап", "Stage", "阶段"),
            PresetText("Заседание", "Hearing date", "开庭日期"),
            PresetText("Срок исковой", "Limitation date", "时效日期"),
            PresetText("Оппонент", "Opposing party", "对方当事人"),
        ),
        clientFields = listOf(
            PresetText("Тип клиента", "Client type", "客户类型"),
            PresetText("Компания", "Company", "公司"),
            PresetText("ИНН", "Tax ID", "税号"),
            PresetText("Представитель", "Representative", "代理人"),
            PresetText("Доверенность", "Power of attorney", "授权委托"),
        ),
        toggles = DeskOffice,
    ),

    /**
     * The client list has 6 fields, the order list 7. 'Налоговый режим' and 'Tax office code' are
     * 15 characters each. Toggles are the shared DeskDocs value.
     */
    ACCOUNTING(
        label = PresetText("Бухгалтерия", "Accounting", "财务代理"),
        orderFields = listOf(
            PresetText("Период", "Period", "期间"),
            PresetText("Вид работы", "Task type", "工作类型"),
            PresetText("Отчёт", "Report", "报表"),
            PresetText("Срок сдачи", "Due date", "申报期限"),
            PresetText("Квартал", "Quarter", "季度"),
            PresetText("Налог", "Tax type", "税种"),
            PresetText("ФНС / фонд", "Tax office", "税局"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("ИНН", "Tax ID", "税号"),
            PresetText("КПП", "Tax office code", "登记号"),
            PresetText("Налоговый режим", "Tax regime", "税制"),
            PresetText("ОКВЭД", "Business code", "行业代码"),
            PresetText("Банк", "Bank", "开户行"),
        ),
        toggles = DeskDocs,
    ),

    /**
     * With 8 order fields this list ties the largest in the catalogue and stays 4 below the cap.
     * 'Listing address' is 15 characters. Toggles are the shared DeskOffice value.
     */
    REAL_ESTATE(
        label = PresetText("Недвижимость", "Real estate", "房产中介"),
        orderFields = listOf(
            PresetText("Объект", "Listing", "房源"),
            PresetText("Адрес объекта", "Listing address", "房源地址"),
            PresetText("Площадь, м²", "Area, m²", "面积 m²"),
            PresetText("Комнат", "Rooms", "房间数"),
            PresetText("Тип сделки", "Deal type", "交易类型"),
            PresetText("Показ", "Viewing", "看房"),
            PresetText("Комиссия", "Commission", "佣金"),
            PresetText("Цена объекта", "Listing price", "挂牌价"),
        ),
        clientFields = listOf(
            PresetText("Роль клиента", "Client role", "客户角色"),
            PresetText("Бюджет", "Budget", "预算"),
            PresetText("Ипотека", "Mortgage", "贷款"),
            PresetText("Срок сделки", "Deal timeline", "交易周期"),
            PresetText("Район", "Preferred area", "意向区域"),
        ),
        toggles = DeskOffice,
    ),

    /**
     * Only materials and clientAddress are overridden to false, so warranty keeps the
     * PresetToggles default here, unlike TATTOO and MEDICINE. In 'Оценка, часы' the comma and
     * space both count, giving 12 characters.
     */
    SOFTWARE(
        label = PresetText("IT и разработка", "Software", "软件开发"),
        orderFields = listOf(
            PresetText("Задача", "Task", "任务"),
            PresetText("Стек", "Tech stack", "技术栈"),
            PresetText("Оценка, часы", "Hours est.", "预估工时"),
            PresetText("Среда", "Environment", "环境"),
            PresetText("Дедлайн", "Deadline", "截止日期"),
            PresetText("Приоритет", "Priority", "优先级"),
            PresetText("Репозиторий", "Repository", "代码仓库"),
            PresetText("Тикет", "Ticket", "工单"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Контакт", "Contact", "联系人"),
            PresetText("Роль контакта", "Contact role", "联系人角色"),
            PresetText("Сайт", "Website", "网站"),
            PresetText("Тариф / план", "Plan", "套餐"),
        ),
        toggles = PresetToggles(
            materials = false, clientAddress = false,
        ),
    ),

    /**
     * Toggles are the shared StudioCreative value, used by this entry and INTERIOR. 'Стиль бренда'
     * is 12 characters. Both lists stay well under the cap.
     */
    DESIGN(
        label = PresetText("Дизайн", "Design", "设计"),
        orderFields = listOf(
            PresetText("Задача", "Brief", "任务"),
            PresetText("Формат", "Deliverable", "交付格式"),
            PresetText("Правки", "Revisions", "修改次数"),
            PresetText("Дедлайн", "Deadline", "截止日期"),
            PresetText("Носитель", "Medium", "载体"),
            PresetText("Размеры", "Dimensions", "尺寸"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Бренд", "Brand", "品牌"),
            PresetText("Стиль бренда", "Brand style", "品牌风格"),
            PresetText("Контакт", "Contact", "联系人"),
            PresetText("Гайдлайн", "Brand guide", "品牌规范"),
        ),
        toggles = StudioCreative,
    ),

    /**
     * The preset label 'Маркетинг и SMM' is not part of the companion's length check; only the
     * field labels are. Toggles are the shared DeskDocs value.
     */
    MARKETING(
        label = PresetText("Маркетинг и SMM", "Marketing & SMM", "营销推广"),
        orderFields = listOf(
            PresetText("Канал", "Channel", "渠道"),
            PresetText("Задача", "Campaign", "任务"),
            PresetText("Бюджет", "Budget", "预算"),
            PresetText("Старт", "Start date", "开始日期"),
            PresetText("KPI", "KPI", "关键指标"),
            PresetText("Аудитория", "Audience", "受众"),
            PresetText("Оффер", "Offer", "卖点"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Ниша", "Niche", "行业"),
            PresetText("Соцсети", "Socials", "社交账号"),
            PresetText("Тон общения", "Brand voice", "沟通语气"),
            PresetText("Контакт", "Contact", "联系人"),
        ),
        toggles = DeskDocs,
    ),

    /**
     * 'Контакт на площадке' is 7 + 1 + 2 + 1 + 8 = 19 characters. This entry therefore needs
     * CustomFieldNameMaxLength of at least 19, the highest demand traced in these lists. Toggles
     * are the shared StudioRetail value.
     */
    PHOTO(
        label = PresetText("Фото и видео", "Photo & video", "摄影摄像"),
        orderFields = listOf(
            PresetText("Тип съёмки", "Shoot type", "拍摄类型"),
            PresetText("Локация", "Location", "地点"),
            PresetText("Часы съёмки", "Hours", "拍摄时长"),
            PresetText("Кадров", "Photo count", "成片数量"),
            PresetText("Срок сдачи", "Delivery date", "交付日期"),
            PresetText("Свет / команда", "Light / crew", "灯光团队"),
            PresetText("Ретушь", "Retouching", "精修"),
        ),
        clientFields = listOf(
            PresetText("Повод", "Occasion", "场合"),
            PresetText("Соцсети", "Socials", "社交账号"),
            PresetText("Предпочтения", "Preferences", "偏好"),
            PresetText("Контакт на площадке", "On-set contact", "现场联系人"),
            PresetText("Образ", "Look", "造型"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * 'Объём, знаки' is 12 characters and 'Volume, chars' is 13. The order list has 7 fields and
     * the client list 5. Toggles are the shared DeskDocs value.
     */
    TRANSLATION(
        label = PresetText("Переводчик", "Translation", "翻译服务"),
        orderFields = listOf(
            PresetText("С языка", "From language", "源语言"),
            PresetText("На язык", "To language", "目标语言"),
            PresetText("Объём, знаки", "Volume, chars", "字数"),
            PresetText("Нотариус", "Notarized", "公证"),
            PresetText("Срок сдачи", "Deadline", "交付日期"),
            PresetText("Специализация", "Domain", "专业领域"),
            PresetText("Носитель", "File format", "文件格式"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Тематика", "Subject area", "专业领域"),
            PresetText("Глоссарий", "Glossary", "术语表"),
            PresetText("Контакт", "Contact", "联系人"),
            PresetText("Стиль текста", "Tone of voice", "文风"),
        ),
        toggles = DeskDocs,
    ),

    /**
     * 'Домашнее задание' is 16 characters. It uses the same ru/en/zh texts as PSYCHOLOGY, but as
     * an independent PresetText. Toggles are the shared DeskDocs value.
     */
    TUTOR(
        label = PresetText("Репетитор", "Tutoring", "家教"),
        orderFields = listOf(
            PresetText("Предмет", "Subject", "科目"),
            PresetText("Тема урока", "Lesson topic", "课程主题"),
            PresetText("Формат", "Format", "形式"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Домашнее задание", "Homework", "课后作业"),
            PresetText("Учебник", "Textbook", "教材"),
            PresetText("Следующий урок", "Next lesson", "下次课"),
        ),
        clientFields = listOf(
            PresetText("Класс", "Grade", "年级"),
            PresetText("Цель", "Goal", "目标"),
            PresetText("Родитель", "Parent", "家长"),
            PresetText("Сложности", "Weak spots", "薄弱点"),
            PresetText("Школа", "School", "学校"),
        ),
        toggles = DeskDocs,
    ),

    /**
     * The only override is clientAddress = false. applyTo(ClientFormSettings) writes that into
     * address, and all the order form flags come from the PresetToggles defaults. 'Размер одежды'
     * is 13 characters.
     */
    TAILOR(
        label = PresetText("Ателье и пошив", "Tailoring", "裁缝定制"),
        orderFields = listOf(
            PresetText("Изделие", "Garment", "产品"),
            PresetText("Ткань", "Fabric", "面料"),
            PresetText("Примерка", "Fitting", "试衣"),
            PresetText("Готовность", "Ready date", "完成日期"),
            PresetText("Сложность", "Complexity", "工艺难度"),
            PresetText("Фурнитура", "Notions", "辅料"),
        ),
        clientFields = listOf(
            PresetText("Мерки", "Measurements", "尺寸"),
            PresetText("Рост", "Height", "身高"),
            PresetText("Фигура", "Fit notes", "体型"),
            PresetText("Предпочтения", "Preferences", "偏好"),
            PresetText("Размер одежды", "Clothing size", "尺码"),
        ),
        toggles = PresetToggles(
            clientAddress = false,
        ),
    ),

    /**
     * Toggles are the shared HomeVisitRetail value. 'Delivery notes' is 14 characters. The lists
     * hold 7 order and 5 client fields.
     */
    FOOD(
        label = PresetText("Кондитер", "Bakery", "烘焙甜品"),
        orderFields = listOf(
            PresetText("Изделие", "Item", "产品"),
            PresetText("Начинка", "Filling", "馅料"),
            PresetText("Вес, кг", "Weight, kg", "重量 kg"),
            PresetText("К дате", "For date", "要货日期"),
            PresetText("Декор", "Decor", "装饰"),
            PresetText("Порций", "Servings", "份数"),
            PresetText("Надпись", "Inscription", "蛋糕字"),
        ),
        clientFields = listOf(
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Повод", "Occasion", "场合"),
            PresetText("Доставка", "Delivery notes", "配送说明"),
            PresetText("Пожелания", "Wishes", "期望"),
            PresetText("Кому", "For whom", "送给谁"),
        ),
        toggles = HomeVisitRetail,
    ),

    /**
     * 'Favorite flowers' is 16 characters and 'Бюджет букета' is 13. Toggles are the shared
     * HomeVisitRetail value.
     */
    FLORIST(
        label = PresetText("Флорист", "Florist", "花艺"),
        orderFields = listOf(
            PresetText("Состав", "Flowers", "花材"),
            PresetText("Повод", "Occasion", "场合"),
            PresetText("Упаковка", "Wrapping", "包装"),
            PresetText("Доставка", "Delivery", "配送"),
            PresetText("К времени", "By time", "送达时间"),
            PresetText("Открытка", "Card text", "贺卡"),
            PresetText("Бюджет букета", "Bouquet budget", "花束预算"),
        ),
        clientFields = listOf(
            PresetText("От кого", "From whom", "落款"),
            PresetText("Для кого", "For whom", "送给谁"),
            PresetText("Пожелания", "Wishes", "期望"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Любимые цветы", "Favorite flowers", "喜欢的花"),
        ),
        toggles = HomeVisitRetail,
    ),

    /**
     * There are 8 order fields. The toggles override only warranty = false, so every other flag,
     * including clientAddress, takes the PresetToggles default. 'Контакт на месте' is 16
     * characters.
     */
    LOGISTICS(
        label = PresetText("Грузоперевозки", "Moving & cargo", "货运"),
        orderFields = listOf(
            PresetText("Откуда", "From", "起点"),
            PresetText("Куда", "To", "终点"),
            PresetText("Груз", "Cargo", "货物"),
            PresetText("Вес, кг", "Weight, kg", "重量 kg"),
            PresetText("Кузов", "Vehicle type", "车型"),
            PresetText("Грузчики", "Movers", "装卸工"),
            PresetText("Этаж / лифт", "Floor / lift", "楼层电梯"),
            PresetText("Пропуск", "Pass / permit", "通行证"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Контакт на месте", "On-site contact", "现场联系人"),
            PresetText("Время склада", "Warehouse hours", "仓库时段"),
            PresetText("Как грузить", "Loading notes", "装卸说明"),
            PresetText("Договор", "Contract no.", "合同号"),
        ),
        toggles = PresetToggles(
            warranty = false,
        ),
    ),

    /**
     * The single override warranty = false matches LOGISTICS, but this is a separate instance.
     * 'Бюджет события' is 14 characters.
     */
    EVENTS(
        label = PresetText("Мероприятия", "Events", "活动策划"),
        orderFields = listOf(
            PresetText("Тип события", "Event type", "活动类型"),
            PresetText("Площадка", "Venue", "场地"),
            PresetText("Гостей", "Guests", "人数"),
            PresetText("Тайминг", "Run of show", "流程"),
            PresetText("Подрядчики", "Vendors", "供应商"),
            PresetText("Тех. райдер", "Tech rider", "技术需求"),
            PresetText("Декор", "Decor", "布置"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Контакт", "Contact", "联系人"),
            PresetText("Роль", "Role", "角色"),
            PresetText("Бюджет события", "Event budget", "活动预算"),
            PresetText("Предпочтения", "Preferences", "偏好"),
        ),
        toggles = PresetToggles(
            warranty = false,
        ),
    ),

    /**
     * Only 3 client fields are given. The order list has 6. 'Карта лояльности' is 16 characters.
     * Toggles are the shared StudioRetail value.
     */
    DETAILING(
        label = PresetText("Детейлинг", "Car detailing", "汽车美容"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Авто", "Vehicle", "车辆"),
            PresetText("Госномер", "Plate", "车牌"),
            PresetText("Зона работ", "Work area", "施工部位"),
            PresetText("Покрытие", "Coating", "镀膜"),
            PresetText("Длительность", "Duration", "时长"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Карта лояльности", "Loyalty card", "会员卡"),
            PresetText("Предпочтения", "Preferences", "偏好"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * 'Чувствительность' is a single 16-character word. The lists hold 7 order and 5 client
     * fields. Toggles are the shared StudioRetail value.
     */
    LASH_BROWS(
        label = PresetText("Брови и ресницы", "Lashes & brows", "美睫美眉"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Объём", "Volume", "浓密度"),
            PresetText("Изгиб", "Curl", "卷翘度"),
            PresetText("Длина", "Length", "长度"),
            PresetText("Цвет", "Color", "颜色"),
            PresetText("Срок носки", "Wear time", "维持时长"),
            PresetText("Мастер", "Technician", "技师"),
        ),
        clientFields = listOf(
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Форма бровей", "Brow shape", "眉型"),
            PresetText("Чувствительность", "Sensitivity", "敏感度"),
            PresetText("Любимый мастер", "Preferred artist", "指定技师"),
            PresetText("Пожелания", "Wishes", "期望"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * 'Курс №' counts '№' as one character, 6 in all. The lists hold 7 order and 4 client fields.
     * Toggles are the shared StudioRetail value.
     */
    COSMETOLOGY(
        label = PresetText("Косметология", "Cosmetology", "美容护理"),
        orderFields = listOf(
            PresetText("Процедура", "Procedure", "项目"),
            PresetText("Зона", "Area", "部位"),
            PresetText("Аппарат", "Device", "仪器"),
            PresetText("Препарат", "Product", "产品"),
            PresetText("Курс №", "Course no.", "第几次"),
            PresetText("Длительность", "Duration", "时长"),
            PresetText("Следующий визит", "Next visit", "下次到店"),
        ),
        clientFields = listOf(
            PresetText("Тип кожи", "Skin type", "肤质"),
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Противопоказания", "Contraindications", "禁忌"),
            PresetText("Пожелания", "Wishes", "期望"),
        ),
        toggles = StudioRetail,
    ),

    /**
     * warranty = false is the only override. 'Прививки' maps to zh '疫苗记录' here but to '疫苗' in
     * GROOMING, since each triple is defined independently. 'Следующий приём' is 15 characters.
     */
    VET(
        label = PresetText("Ветеринар", "Veterinary", "宠物医疗"),
        orderFields = listOf(
            PresetText("Услуга", "Service", "服务"),
            PresetText("Жалоба", "Chief complaint", "主诉"),
            PresetText("Диагноз", "Diagnosis", "诊断"),
            PresetText("Назначения", "Prescription", "医嘱"),
            PresetText("Врач", "Doctor", "医生"),
            PresetText("Вакцина", "Vaccine", "疫苗"),
            PresetText("Следующий приём", "Follow-up", "复诊"),
        ),
        clientFields = listOf(
            PresetText("Кличка", "Pet name", "宠物名"),
            PresetText("Вид / порода", "Species / breed", "种类品种"),
            PresetText("Возраст", "Age", "年龄"),
            PresetText("Вес, кг", "Weight, kg", "体重 kg"),
            PresetText("Прививки", "Vaccines", "疫苗记录"),
            PresetText("Хронические", "Chronic issues", "慢性病"),
        ),
        toggles = PresetToggles(
            warranty = false,
        ),
    ),

    /**
     * warranty and materials are overridden to false, and clientAddress keeps its default. Both
     * lists have 6 fields. 'Emergency contact' is 17 characters.
     */
    NANNY(
        label = PresetText("Няня и сиделка", "Nanny & care", "保姆护工"),
        orderFields = listOf(
            PresetText("Часы", "Hours", "时长"),
            PresetText("Задачи", "Tasks", "任务"),
            PresetText("Прогулка", "Walk", "散步"),
            PresetText("Питание", "Meals", "用餐"),
            PresetText("Сон", "Sleep", "睡眠"),
            PresetText("Настроение", "Mood", "情绪"),
        ),
        clientFields = listOf(
            PresetText("Имя ребёнка", "Child name", "孩子姓名"),
            PresetText("Возраст", "Age", "年龄"),
            PresetText("Аллергии", "Allergies", "过敏"),
            PresetText("Режим дня", "Daily routine", "作息"),
            PresetText("Контакт родных", "Emergency contact", "紧急联系人"),
            PresetText("Особенности", "Special notes", "注意事项"),
        ),
        toggles = PresetToggles(
            warranty = false, materials = false,
        ),
    ),

    /**
     * Toggles are the shared SiteWork value. 'Срок готовности' is 15 characters. The lists hold 6
     * order and 5 client fields.
     */
    FURNITURE(
        label = PresetText("Мебель и сборка", "Furniture", "家具组装"),
        orderFields = listOf(
            PresetText("Вид работ", "Job type", "工种"),
            PresetText("Мебель", "Furniture", "家具"),
            PresetText("Материал", "Material", "材料"),
            PresetText("Размеры", "Dimensions", "尺寸"),
            PresetText("Фурнитура", "Hardware", "五金"),
            PresetText("Срок готовности", "Ready date", "完成日期"),
        ),
        clientFields = listOf(
            PresetText("Этаж", "Floor", "楼层"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Парковка", "Parking", "停车"),
            PresetText("Время доступа", "Access hours", "可上门时段"),
            PresetText("Предпочтения", "Preferences", "偏好"),
        ),
        toggles = SiteWork,
    ),

    /**
     * The preset label 'Компьютерная помощь' is 19 characters but is not length-checked, since the
     * companion loop covers only orderFields and clientFields. 'Сохранить данные' is 16
     * characters. Toggles are the shared SiteWork value.
     */
    PC_REPAIR(
        label = PresetText("Компьютерная помощь", "PC repair", "电脑维修"),
        orderFields = listOf(
            PresetText("Устройство", "Device", "设备"),
            PresetText("Модель", "Model", "型号"),
            PresetText("Проблема", "Problem", "问题"),
            PresetText("Диагностика", "Diagnosis", "诊断"),
            PresetText("Работы", "Work done", "维修项目"),
            PresetText("Сохранить данные", "Keep data", "保留数据"),
            PresetText("Выезд", "On-site visit", "上门"),
        ),
        clientFields = listOf(
            PresetText("Компания", "Company", "公司"),
            PresetText("Код домофона", "Door code", "门禁密码"),
            PresetText("Время доступа", "Access hours", "可上门时段"),
            PresetText("Предпочтения", "Preferences", "偏好"),
        ),
        toggles = SiteWork,
    ),

    /**
     * This is the last entry, and its trailing semicolon ends the entry list before the member
     * functions. Toggles are the shared StudioCreative value. 'Бюджет проекта' is 14 characters.
     */
    INTERIOR(
        label = PresetText("Дизайн интерьера", "Interior design", "室内设计"),
        orderFields = listOf(
            PresetText("Объект", "Site name", "项目"),
            PresetText("Площадь, м²", "Area, m²", "面积 m²"),
            PresetText("Стиль", "Style", "风格"),
            PresetText("Этап", "Stage", "阶段"),
            PresetText("Дедлайн", "Deadline", "截止日期"),
            PresetText("Бюджет", "Budget", "预算"),
        ),
        clientFields = listOf(
            PresetText("Тип объекта", "Property type", "物业类型"),
            PresetText("Состав семьи", "Family members", "家庭成员"),
            PresetText("Животные", "Pets", "宠物"),
            PresetText("Предпочтения", "Preferences", "偏好"),
            PresetText("Бюджет проекта", "Project budget", "项目预算"),
        ),
        toggles = StudioCreative,
    );

    /** Overwrite order form settings with this preset's toggles and its
     *  custom fields, labelled in [language]. */
    fun applyTo(settings: OrderFormSettings, language: AppLanguage): OrderFormSettings =
        settings.copy(
            client = toggles.client, comment = toggles.comment,
            materials = toggles.materials,
            warranty = toggles.warranty,
            scheduledDate = toggles.scheduledDate,
            attachments = toggles.attachments,
            customFields = orderFields.toCustomFields(language),
        )

    /** Same idea for client cards: address and notes toggles plus the custom-field list. */
    fun applyTo(settings: ClientFormSettings, language: AppLanguage): ClientFormSettings =
        settings.copy(
            address = toggles.clientAddress,
            notes = toggles.clientNotes,
            customFields = clientFields.toCustomFields(language),
        )

    /**
     * sortedByLabel builds a new list and leaves entries unchanged. compareBy { it != NONE }
     * orders false before true, so NONE always leads, and the rest sort by label.text(language) in
     * String's natural order. That order compares UTF-16 code units and is not locale-aware. For
     * example, with the Russian texts 'IT и разработка' sorts before 'Автосервис' because Latin
     * 'I' precedes every Cyrillic letter. sortedWith is stable, so equal label texts keep
     * declaration order.
     */
    companion object {
        // Any failing check throws IllegalStateException. The message lambda runs only on failure,
        // so passing checks build no strings.
        init {
            // entries yields all 37 constants in declaration order, so a failure reports the first
            // offending preset in that order.
            for (preset in entries) {
                // The cap is per list: HAIR's 8 order fields and 5 client fields pass even though
                // together they make 13. The largest lists here are 8 order fields and 6 client
                // fields.
                check(preset.orderFields.size <= 12) { "${preset.name} has too many order fields" }
                check(preset.clientFields.size <= 12) { "${preset.name} has too many client fields" }
                // The + builds a combined list only for this loop. Nothing checks for duplicates,
                // so the same label twice in one list, or in both lists, passes.
                for (field in preset.orderFields + preset.clientFields) {
                    // length counts UTF-16 code units, so each Cyrillic, Latin or CJK character,
                    // as well as '²', '№' and spaces, counts as one. 'Контакт на площадке' in
                    // PHOTO therefore counts 19.
                    check(field.ru.length <= CustomFieldNameMaxLength) { "${preset.name} RU '${field.ru}' is ${field.ru.length} chars" }
                    // English labels are measured the same way. For example, 'Contraindications'
                    // and 'Power of attorney' are 17 each.
                    check(field.en.length <= CustomFieldNameMaxLength) { "${preset.name} EN '${field.en}' is ${field.en.length} chars" }
                    // Each Chinese character counts one, so '可上门时段' is 5. Mixed text like '面积 m²'
                    // counts 2 + 1 + 2 = 5.
                    check(field.zh.length <= CustomFieldNameMaxLength) { "${preset.name} ZH '${field.zh}' is ${field.zh.length} chars" }
                }
            }
        }

        /** Presets sorted for display by their label in [language]. */
        fun sortedByLabel(language: AppLanguage): List<AppPreset> =
            entries.sortedWith(
                compareBy<AppPreset> { it != NONE }.thenBy { it.label.text(language) }
            )
    }
}
